/*
 * Converts the incident model objects to and from any kotlinx.serialization format by copying them
 * field by field into a private mirror class and back. Nested objects reuse the other serializers:
 * Alerts delegates to the RiskType, ReportTime and Geography ones, and ThreatReports to the
 * Geography and ThreatReportData ones. Each serializer takes its descriptor from its mirror, so
 * the mirror's SerialName and property names fix the keys on the wire.
 */
package com.calsatra.push.inspection

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/*
 * The kotlinx.serialization serializers of the incident classes. Those are Java classes, which the
 * serialization plugin doesn't reach: each serializer reads and writes its class through a
 * @Serializable twin with the same properties, and each class's Companion.serializer() returns it.
 */

object GeographySerializer : KSerializer<Geography> {
    /**
     * The fixed SerialName keeps the descriptor's name independent of this private class's
     * qualified name, and the property name title is the key.
     */
    @Serializable @SerialName("Geography")
    private class Fields(val title: String)

    /**
     * Encoding, decoding and the descriptor all use the same generated serializer, so the shape
     * read is the shape written.
     */
    override val descriptor = Fields.serializer().descriptor
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer()).let { Geography(it.title) }
    override fun serialize(encoder: Encoder, value: Geography) = encoder.encodeSerializableValue(Fields.serializer(), Fields(value.title))
}

object RiskTypeSerializer : KSerializer<RiskType> {
    @Serializable @SerialName("RiskType")
    private class Fields(val slug: String, val title: String)

    override val descriptor = Fields.serializer().descriptor
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer()).let { RiskType(it.slug, it.title) }
    override fun serialize(encoder: Encoder, value: RiskType) = encoder.encodeSerializableValue(Fields.serializer(), Fields(value.slug, value.title))
}

/**
 * All three time forms are kept as strings and none is parsed here, so a malformed date passes
 * through unchanged.
 */
object ReportTimeSerializer : KSerializer<ReportTime> {
    @Serializable @SerialName("ReportTime")
    private class Fields(val human: String, val datetime: String, val iso8601: String)

    override val descriptor = Fields.serializer().descriptor
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer()).let { ReportTime(it.human, it.datetime, it.iso8601) }
    override fun serialize(encoder: Encoder, value: ReportTime) = encoder.encodeSerializableValue(Fields.serializer(), Fields(value.human, value.datetime, value.iso8601))
}

object AlertsSerializer : KSerializer<Alerts> {
    /**
     * The property named `when` needs backticks because it is a Kotlin keyword, and its key on the
     * wire is plain when. The three annotated properties route the nested objects through their
     * own serializers.
     */
    @Serializable @SerialName("Alerts")
    private class Fields(
        val id: Int,
        val slug: String,
        val title: String,
        val detail: String,
        val point: List<Double>,
        @Serializable(with = RiskTypeSerializer::class) val riskType: RiskType,
        @Serializable(with = ReportTimeSerializer::class) val `when`: ReportTime,
        @Serializable(with = GeographySerializer::class) val geography: Geography
    )

    override val descriptor = Fields.serializer().descriptor
    /**
     * Values reach the Alerts constructor by position, and slug, title and detail are all strings,
     * so reordering them would compile and swap their contents.
     */
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer())
        .let { Alerts(it.id, it.slug, it.title, it.detail, it.point, it.riskType, it.`when`, it.geography) }
    override fun serialize(encoder: Encoder, value: Alerts) = encoder.encodeSerializableValue(Fields.serializer(),
        Fields(value.id, value.slug, value.title, value.detail, value.point, value.riskType, value.`when`, value.geography))
}

object IncidentSubscriptionSerializer : KSerializer<IncidentSubscription> {
    /**
     * isUserLocation defaults to null, so input without that key still decodes, and a format that
     * omits defaults leaves a null value out.
     */
    @Serializable @SerialName("IncidentSubscription")
    private class Fields(val slug: String, val title: String, val type: String, val isUserLocation: Boolean? = null)

    override val descriptor = Fields.serializer().descriptor
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer())
        .let { IncidentSubscription(it.slug, it.title, it.type, it.isUserLocation) }
    /**
     * The model's userLocation is stored under the key isUserLocation.
     */
    override fun serialize(encoder: Encoder, value: IncidentSubscription) = encoder.encodeSerializableValue(Fields.serializer(),
        Fields(value.slug, value.title, value.type, value.userLocation))
}

object ThreatReportDataSerializer : KSerializer<ThreatReportData> {
    /**
     * No property has a default, so title, contentDescription and rate must each be present when
     * decoding.
     */
    @Serializable @SerialName("ThreatReportData")
    private class Fields(val title: String, val contentDescription: String, val rate: Int)

    override val descriptor = Fields.serializer().descriptor
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer())
        .let { ThreatReportData(it.title, it.contentDescription, it.rate) }
    override fun serialize(encoder: Encoder, value: ThreatReportData) = encoder.encodeSerializableValue(Fields.serializer(),
        Fields(value.title, value.contentDescription, value.rate))
}

object ThreatReportsSerializer : KSerializer<ThreatReports> {
    /**
     * Each element of content goes through ThreatReportDataSerializer because of the annotation on
     * the list's element type.
     */
    @Serializable @SerialName("ThreatReports")
    private class Fields(
        @Serializable(with = GeographySerializer::class) val geography: Geography,
        val content: List<@Serializable(with = ThreatReportDataSerializer::class) ThreatReportData>
    )

    override val descriptor = Fields.serializer().descriptor
    /**
     * The decoded list is copied into a new ThreatReportContent, which keeps the sections in the
     * received order.
     */
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer())
        .let { ThreatReports(it.geography, ThreatReportContent(it.content)) }
    override fun serialize(encoder: Encoder, value: ThreatReports) = encoder.encodeSerializableValue(Fields.serializer(),
        Fields(value.geography, value.content))
}

object IncidentContactSerializer : KSerializer<IncidentContact> {
    /**
     * name and phoneNumber are both required strings, so decoding fails if either key is missing.
     */
    @Serializable @SerialName("IncidentContact")
    private class Fields(val name: String, val phoneNumber: String)

    override val descriptor = Fields.serializer().descriptor
    override fun deserialize(decoder: Decoder) = decoder.decodeSerializableValue(Fields.serializer())
        .let { IncidentContact(it.name, it.phoneNumber) }
    override fun serialize(encoder: Encoder, value: IncidentContact) = encoder.encodeSerializableValue(Fields.serializer(),
        Fields(value.name, value.phoneNumber))
}
