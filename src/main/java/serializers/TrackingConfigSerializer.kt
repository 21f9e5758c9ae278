/*
 * Encodes a TrackingConfig through a private surrogate with the same four fields and rebuilds a
 * TrackingConfig from it. Opted-out activities travel as class names and are loaded back into
 * classes when decoding.
 */
package serializers

import config.ScreenNameTrackingConfig
import config.TrackingConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a TrackingConfig with its opted-out activities by class name. */
object TrackingConfigSerializer : KSerializer<TrackingConfig> {

    @Serializable
    private class Surrogate(
        val isCarrierTrackingEnabled: Boolean,
        val isDeviceAttributeTrackingEnabled: Boolean,
        val optedOutActivityNames: Set<String>,
        val screenNameTrackingConfig: ScreenNameTrackingConfig
    )

    /**
     * Reusing the surrogate's descriptor makes the encoded shape exactly the surrogate's four
     * fields.
     */
    override val descriptor = Surrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: TrackingConfig) {
        encoder.encodeSerializableValue(
            Surrogate.serializer(),
            Surrogate(
                value.isCarrierTrackingEnabled, value.isDeviceAttributeTrackingEnabled,
                value.optedOutActivityNames, value.screenNameTrackingConfig
            )
        )
    }

    override fun deserialize(decoder: Decoder): TrackingConfig {
        val surrogate = decoder.decodeSerializableValue(Surrogate.serializer())
        // Each stored name is loaded with Class.forName. A name that no longer loads, such as a
        // renamed activity, is dropped instead of failing the whole decode.
        return TrackingConfig(
            surrogate.isCarrierTrackingEnabled,
            surrogate.isDeviceAttributeTrackingEnabled,
            surrogate.optedOutActivityNames.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }.toSet(),
            surrogate.screenNameTrackingConfig
        )
    }
}
