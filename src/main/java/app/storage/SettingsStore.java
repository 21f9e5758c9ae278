/*
 * Extends SettingsFilter with a broad settings store contract. It covers loading and serializing
 * settings as JSON, string entries and maps, flags and timing values, and inserting events,
 * records and batches. It also covers paging stored items, observer and transport wiring, and
 * lifecycle calls such as commit, flush, reload, release and close. Parameters and results typed
 * as raw List, Map and Set leave element types unchecked at compile time. Only loadSettings,
 * toJson, buildPayload and loadCache declare checked exceptions.
 */
package app.storage;

import model.AttributeKey;
import app.config.ConfigOptions;
import app.config.ConfigUpdate;
import model.FeatureStatus;
import model.SdkInstance;
import app.config.StoredSettings;
import app.config.TokenInfo;
import entity.AttributeEntity;
import entity.BatchEntity;
import entity.DataPointEntity;
import entity.InboxEntity;
import app.errors.InvalidEncryptionKeyException;
import app.events.StoreObserver;
import app.session.TimedValue;
import app.state.ErrorState;
import app.transport.Transport;

import sdk.network.model.BaseRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface SettingsStore extends SettingsFilter {
	StoredSettings loadSettings() throws JSONException;
	JSONObject toJson(final SdkInstance sdkInstance) throws JSONException;
	void setLogs(final String logs);
	ConfigOptions getOptions();
	FeatureStatus getSettingsSnapshot();
	ErrorState getError();
	TokenInfo getTokenInfo();
	TimedValue getConfig();
	void setAutoSync(final boolean autoSync);
	void setEncrypted(final boolean isEncrypted);
	void setStartTime(final long startTime);
	void setSessionConfig(final TimedValue sessionConfig);
	void setSnapshot(final FeatureStatus initSnapshot);

	void setTimeout(final int timeout);
	void setLastRead(long lastRead);

	void setLastSyncTime(long syncTime);

	AttributeKey findEntry(final String key);

	void removeKey(final String key);

	void putEntry(final String key, final String value);

	void putAll(final Map attributes);
	Map getProperties();

	void clearCache();

	String getAppVersion();

	String getDeviceId();
	String getAccountId();

	boolean isLoggingEnabled();
	void setLoggingEnabled(final boolean loggingEnabled);


	boolean isDebugEnabled();
	void setDebugEnabled(final boolean debugEnabled);


	void commit();

	void setVersion(int version);

	int getVersion();

	String getToken();

	boolean isEnabled();

	void flush();

	void reload();

	String getLocaleName();

	void setLocale(String locale);

	int countMatching(BatchEntity batch);
	int getMaxItems();
	List getBatch(final int limit);
	void registerObserver(final StoreObserver observer);
	StoreObserver getObserver();

	List getEnabledFeatures();

	boolean isEmpty();
	void setFeatures(Set features);
	Set getFeatures();

	Map getOverrides();
	void setOverrideMap(Map testOverrideMap);

	Transport getTransport();
	void setCallback(Transport transport);

	boolean isPaused();

	void clearErrors();

	long getCreationTime();
	void setHandler(AttributeKey controller);

	void resetState();
	void setIgnoredKeys(List traceAttributes);

	long getBytesSent();
	long getBytesReceived();

	long insertEvent(final InboxEntity event);
	long insertRecord(final DataPointEntity dataPoint);
	long insertBatch(final List batches);

	void setTag(final String tag);
	void setDirty(final boolean state);
	void addListener(final AttributeEntity sdkEntity);

	void release();

	void setPrefix(String prefix);
	String getRegion();

	boolean hasPending();
	long getDuration();
	long getLastUpdate();

	void close();

	void sync();
	List fetchPage(final int limit);
	void setRetryCount(final int maxRetryCount);

	void setCompressed(final boolean compressionEnabled);
	void setStrict(final boolean strictMode);
	/**
	 * Takes token info, options and an SDK instance and returns a JSONObject; it may throw
	 * JSONException.
	 */
	JSONObject buildPayload(final TokenInfo info, final ConfigOptions options, final SdkInstance sdkInstance) throws JSONException;

	String getEndpoint();
	String getSource();
	void setAccountId(final String accountId);

	void setDescription(String description);
	String getDescription();
	String getLabel();
	int getPriority();
	void setEnabled(boolean enabled);
	boolean hasLoaded();

	void clearCallbacks();
	int indexOf(BatchEntity item);
	void removeAll();
	boolean isSyncPending();

	void rollback();
	void applyPatch(ConfigUpdate update);
	long getBytesSentInConfig();
	void setExpiry(final long ttl);

	AttributeEntity findFilter(final String namespace);
	void addFilter(final AttributeEntity filter);

	long getEntryTime(final BatchEntity item);
	void setTimeoutMillis(final long timeout);
	/**
	 * The only method that declares InvalidEncryptionKeyException along with JSONException, so
	 * callers must catch or declare both.
	 */
	BaseRequest loadCache() throws JSONException, InvalidEncryptionKeyException;
}
