/*
 * Keeps one instance of each core component per SDK instance, keyed by instanceMeta.instanceId,
 * and builds each one only when it is first requested. Every getter reads its concurrent map
 * without a lock, and on a miss it checks again inside a lock before building and storing, so each
 * id gets exactly one object of each kind. Different ids never share a component. getRepository
 * builds its repository from a request sender and an event router, and the accessors at the end
 * delegate to getStorage or getRepository, so they reuse those cached objects.
 */
package app.core

import tasks.TaskManager
import handler.ContextHandler
import persistence.Storage
import device.DeviceHelper
import device.DeviceIdentifier
import analytics.AnalyticsHandler
import push.PushHandler
import app.registration.UserRegistrationHandler
import utils.appContext
import app.core.mapper.RemoteConfigFactory
import android.content.Context
import app.storage.EventRouter
import model.PushServiceType
import model.SdkInstance
import prefs.Interactor
import prefs.Repository
import sdk.logging.RemoteLogBuffer
import api.RequestSender
import api.RequestFactory
import java.util.concurrent.ConcurrentHashMap
import utils.jsonToMap

internal object ComponentProvider {

    /**
     * Each map below is paired with a lock object that only its own getter uses, so building one
     * kind of component never blocks the building of another.
     */
    private val controllerMap = ConcurrentHashMap<String, CoreController>()
    private val controllerLock = Any()

    private val handlerMap = ConcurrentHashMap<String, ContextHandler>()
    private val handlerLock = Any()
    private val deviceMap = ConcurrentHashMap<String, DeviceHelper>()
    private val deviceLock = Any()

    private val repositoryMap = ConcurrentHashMap<String, Repository>()
    private val repositoryLock = Any()
    private val interactorMap = ConcurrentHashMap<String, Interactor>()
    private val interactorLock = Any()
    private val analyticsMap = ConcurrentHashMap<String, AnalyticsHandler>()
    private val analyticsLock = Any()

    private val storageMap = ConcurrentHashMap<String, Storage>()
    private val storageLock = Any()

    private val registrationMap = ConcurrentHashMap<String, UserRegistrationHandler>()
    private val registrationLock = Any()

    private val networkMap = ConcurrentHashMap<String, NetworkHandler>()
    private val networkLock = Any()

    private val pushMap = ConcurrentHashMap<String, PushHandler>()
    private val pushLock = Any()

    /**
     * The remote log buffer and task manager maps have no separate lock object; their getters lock
     * on the map itself.
     */
    private var remoteLogBufferMap = ConcurrentHashMap<String, RemoteLogBuffer>()

    private var taskMap = ConcurrentHashMap<String, TaskManager>()

    fun getHandler(context: Context, sdkInstance: SdkInstance): ContextHandler {
        // The first map read is unsynchronized, then repeated under the lock so two callers cannot
        // both build and store a handler. The maps are concurrent, so the unlocked read is safe
        // beside a write inside the lock.
        return handlerMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(handlerLock) {
            (handlerMap[sdkInstance.instanceMeta.instanceId] ?: kotlin.run {
                // The handler is built with the context exactly as passed, while storage, network
                // and registration are built with context.appContext().
                ContextHandler(
                    context, sdkInstance
                )
            }).also {
                handlerMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    fun getTaskManager(context: Context, sdkInstance: SdkInstance): TaskManager {
        // Same double check as getHandler, with taskMap itself as the monitor. If two threads both
        // miss for id "A", the second one to enter finds the first one's TaskManager and returns
        // it.
        return taskMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(taskMap) {
            taskMap[sdkInstance.instanceMeta.instanceId] ?: TaskManager(
                context, sdkInstance
            ).also {
                taskMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /**
     * setPushService, getDataStore and getDbAdapter all go through here, so they read and write
     * the same Storage for a given id.
     */
    fun getStorage(context: Context, sdkInstance: SdkInstance): Storage {
        return storageMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(storageLock) {
            (storageMap[sdkInstance.instanceMeta.instanceId] ?: Storage(
                context.appContext(), sdkInstance
            )).also {
                storageMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /**
     * The Interactor is built without arguments, so this getter needs no context.
     */
    fun getInteractor(sdkInstance: SdkInstance): Interactor {
        return interactorMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(interactorLock) {
            interactorMap[sdkInstance.instanceMeta.instanceId] ?: Interactor().also {
                interactorMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /**
     * The DeviceHelper is built without arguments, so this getter needs no context either.
     */
    fun getDeviceHelper(sdkInstance: SdkInstance): DeviceHelper {
        return deviceMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(deviceLock) {
            deviceMap[sdkInstance.instanceMeta.instanceId] ?: DeviceHelper().also {
                deviceMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /**
     * The CoreController receives only the SDK instance, and it is cached by the same id as every
     * other component.
     */
    fun getController(sdkInstance: SdkInstance): CoreController {
        return controllerMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(controllerLock) {
            controllerMap[sdkInstance.instanceMeta.instanceId] ?: CoreController(sdkInstance).also {
                controllerMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    fun getNetwork(context: Context, sdkInstance: SdkInstance): NetworkHandler {
        return networkMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(networkLock) {
            networkMap[sdkInstance.instanceMeta.instanceId] ?: NetworkHandler(
                context.appContext(), sdkInstance
            ).also {
                networkMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /**
     * The first RemoteLogBuffer built for an id keeps the context it was given, and later calls
     * pass contexts that are ignored.
     */
    fun getRemoteLogBuffer(context: Context, sdkInstance: SdkInstance): RemoteLogBuffer {
        return remoteLogBufferMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(remoteLogBufferMap) {
            remoteLogBufferMap[sdkInstance.instanceMeta.instanceId] ?: RemoteLogBuffer(
                context, sdkInstance
            ).also {
                remoteLogBufferMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    fun getAnalytics(sdkInstance: SdkInstance): AnalyticsHandler {
        return analyticsMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(analyticsLock) {
            analyticsMap[sdkInstance.instanceMeta.instanceId] ?: AnalyticsHandler(
                sdkInstance
            ).also {
                analyticsMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    fun getRepository(context: Context, sdkInstance: SdkInstance): Repository {
        // This context conversion runs on every call, even when the repository is already cached.
        val localContext = context.appContext()
        return repositoryMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(repositoryLock) {
            // The remote config, the device id, the request factory, the sender and the event
            // router are only fetched or built on a miss, inside the lock, so a cached repository
            // keeps the config and device id it was built with.
            repositoryMap[sdkInstance.instanceMeta.instanceId] ?: Repository(
                RequestSender(
                    RequestFactory(
                        sdkInstance, RemoteConfigFactory.getRemoteConfig(localContext, sdkInstance)
                    )
                ), EventRouter(
                    localContext, DeviceIdentifier.getDeviceId(localContext, sdkInstance),
                    sdkInstance
                ), sdkInstance
            ).also {
                repositoryMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    fun getPush(sdkInstance: SdkInstance): PushHandler {
        return pushMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(pushLock) {
            pushMap[sdkInstance.instanceMeta.instanceId] ?: PushHandler(
                sdkInstance
            ).also {
                pushMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /**
     * The registration handler gets the application context, so a short-lived context that is
     * passed in is not stored in the cache.
     */
    fun getUserRegistrationHandler(context: Context, sdkInstance: SdkInstance): UserRegistrationHandler {
        return registrationMap[sdkInstance.instanceMeta.instanceId] ?: synchronized(registrationLock) {
            registrationMap[sdkInstance.instanceMeta.instanceId] ?: UserRegistrationHandler(
                context.appContext(), sdkInstance
            ).also {
                registrationMap[sdkInstance.instanceMeta.instanceId] = it
            }
        }
    }

    /** Records which push service gave the instance its token. */
    fun setPushService(context: Context, sdkInstance: SdkInstance, pushService: PushServiceType) =
        getStorage(context, sdkInstance).dataAccessor.preference.putString("push_service", pushService.name)
    /**
     * Returns the data accessor of the cached Storage, building the Storage first if no call has
     * built it yet.
     */
    fun getDataStore(context: Context, sdkInstance: SdkInstance) = getStorage(context, sdkInstance).dataAccessor
    /**
     * Returns the database adapter of the same cached Storage that getDataStore uses.
     */
    fun getDbAdapter(context: Context, sdkInstance: SdkInstance) = getStorage(context, sdkInstance).dbAdapter

    /** The request interceptors of the instance: none yet. */
    fun getRequestInterceptors(context: Context, sdkInstance: SdkInstance): Map<String, sdk.network.core.RequestHandler> =
        emptyMap()

    /**
     * Not cached: the device info JSON is fetched and converted into a map on every call.
     */
    fun getAttributes(context: Context, sdkInstance: SdkInstance): Map<String, Any?> =
        device.DeviceUtils.getDeviceInfo(context, sdkInstance).jsonToMap()

    /**
     * The result comes straight from the cached repository and can be null.
     */
    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, Any>? =
        getRepository(context, sdkInstance).getIdentifiers()

    /**
     * The unique id is read from the same cached repository, so it can be null as well.
     */
    fun getUid(context: Context, sdkInstance: SdkInstance): String? = getRepository(context, sdkInstance).getUserUniqueId()
}
