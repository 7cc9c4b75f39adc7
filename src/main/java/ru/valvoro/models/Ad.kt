/*
 * Turns one VAST Ad XML node into either a Wrapper or an InLine ad and lets wrapper data be merged
 * into another ad. The companion's createFromXml reads the node's Wrapper or InLine child through
 * XPath and fills impressions, errors, creatives and extensions. Creative and Extension do their
 * own parsing. A caller can then fold each Wrapper met while following VASTAdTagURI links into an
 * ad with `+=`. That step appends the wrapper's tracking data to the ad's own mutable lists and
 * records the followed link.
 */
package ru.valvoro.models

import java.util.UUID

import org.w3c.dom.Node

import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.text
import ru.valvoro.extensions.xpath

/**
 * Every list is held by reference and changed in place by plusAssign, so anyone else holding the
 * same list sees the merged data.
 */
sealed class Ad(
    val ID: String?,
    private val adSystem: String?,
    val impression: MutableList<String>,
    val errors: MutableList<String>,
    val creatives: MutableList<Creative.Linear>,
    val extensions: MutableList<Extension>,
    uuid: String,
    private val unwrappedLinks: MutableList<String>
) {

    /**
     * Starts as the random UUID from createFromXml and is overwritten by each merged wrapper, so
     * after merging it holds the UUID of the last wrapper added.
     */
    var uuid: String = uuid
        private set

    /**
     * Impressions, errors and extensions are appended without removing duplicates, so merging the
     * same wrapper twice adds its entries twice.
     */
    operator fun plusAssign(wrapper: Wrapper) {
        impression.addAll(wrapper.impression)
        errors.addAll(wrapper.errors)
        extensions.addAll(wrapper.extensions)

        // Nested loop: every creative of this ad receives the tracking events and video clicks of
        // every wrapper creative. For example, with 2 own creatives and 3 wrapper creatives, each
        // of the 2 gets the events of all 3. If this ad has no creatives, nothing is copied.
        this.creatives.forEach { creative ->
            wrapper.creatives.forEach { adCreative ->
                creative.trackingEvents.addAll(adCreative.trackingEvents)
                creative.videoClicks.addAll(adCreative.videoClicks)
            }
        }

        // Adds the wrapper's reference URI to this ad's private list of links already followed.
        unwrappedLinks += wrapper.referenceUri
        uuid = wrapper.uuid
    }

    /**
     * A VAST Wrapper ad, which points to another VAST document through referenceUri.
     */
    class Wrapper(
        id: String?,
        adSystem: String?,
        impression: MutableList<String>,
        errors: MutableList<String>,
        creatives: MutableList<Creative.Linear>,
        extensions: MutableList<Extension>,
        uuid: String,
        unwrappedLinks: MutableList<String>,
        val referenceUri: String,
    ): Ad(
        ID = id,
        adSystem = adSystem,
        impression = impression,
        errors = errors,
        creatives = creatives,
        extensions = extensions,
        uuid = uuid,
        unwrappedLinks = unwrappedLinks)

    /**
     * A VAST InLine ad. Only creatives that have media files are kept, and adTitle, description
     * and sequence come from the XML.
     */
    class InLine(
        id: String?,
        adSystem: String?,
        impression: MutableList<String>,
        errors: MutableList<String>,
        creatives: MutableList<Creative.Linear>,
        extensions: MutableList<Extension>,
        uuid: String,
        unwrappedLinks: MutableList<String>,
        private val adTitle: String?,
        private val description: String?,
        val sequence: Int?,
    ): Ad(
        ID = id,
        adSystem = adSystem,
        impression = impression,
        errors = errors,
        creatives = creatives,
        extensions = extensions,
        uuid = uuid,
        unwrappedLinks = unwrappedLinks)

    companion object {

        /**
         * Returns null when the node has neither a Wrapper nor an InLine child. The errors list
         * passed in is appended to and becomes the ad's errors list, so the caller and the ad
         * share that one list.
         */
        fun createFromXml(
            vastUrl: String,
            node: Node,
            errors: MutableList<String>,
            allowedAdvertDomains: List<String>
        )= node.run {
            // Both children are looked up, but Wrapper is checked first, so a node that has both
            // is parsed as a Wrapper.
            val wrapperNode = atXPath("Wrapper")
            val inLineNode = atXPath("InLine")

            if (wrapperNode != null) {
                // The id attribute of this Ad element, not the first one in the document.
                val id = node.atXPath("@id")?.text()
                val adSystem = wrapperNode.atXPath("AdSystem")?.text()

                val impressions = mutableListOf<String>()
                // Wrapper creatives are not filtered by media files, unlike the InLine branch, so
                // they can still carry tracking data to merge.
                val creatives = wrapperNode
                    .xpath("Creatives/Creative")
                    .mapNotNull {
                        Creative.createFromXml(vastUrl, it, allowedAdvertDomains)
                    }.toMutableList()
                val extensions = mutableListOf<Extension>()
                // A new random UUID for each parsed ad, so parsing the same XML twice gives
                // different uuids.
                val uuid = UUID.randomUUID().toString()
                val unwrappedLinks = mutableListOf<String>()

                // Impression texts are trimmed, and blank or missing ones are dropped.
                impressions.addAll(wrapperNode
                    .xpath("Impression")
                    .mapNotNull { it.text()?.trim() }
                    .filter { it.isNotBlank() })
                // Error texts are trimmed, but blank ones are kept, unlike impressions.
                errors.addAll(wrapperNode
                    .xpath("Error")
                    .mapNotNull { it.text()?.trim() })
                extensions.addAll(wrapperNode
                    .xpath("Extensions/Extension")
                    .mapNotNull { Extension.createFromXml(it) })

                // The `!!` throws a NullPointerException if VASTAdTagURI is missing or has no
                // text, so a Wrapper without a reference link cannot be built.
                val referenceUri = wrapperNode
                    .atXPath("VASTAdTagURI")
                    ?.text()!!

                return@run Ad.Wrapper(
                    id = id,
                    adSystem = adSystem,
                    impression = impressions,
                    errors = errors,
                    creatives = creatives,
                    extensions = extensions,
                    uuid = uuid,
                    unwrappedLinks = unwrappedLinks,
                    referenceUri = referenceUri
                )
            }
            else if (inLineNode != null) {
                val id = node.atXPath("@id")?.text()
                val adSystem = inLineNode.atXPath("AdSystem")?.text()

                val impressions = mutableListOf<String>()
                val creatives = inLineNode
                    .xpath("Creatives/Creative")
                    .mapNotNull {
                        Creative.createFromXml(vastUrl, it, allowedAdvertDomains)
                    }
                // Creatives with an empty mediaFiles list are dropped, so an InLine ad may end up
                // with no creatives at all.
                val creativesWithNotEmptyMediaFiles = creatives
                    .filter { it.mediaFiles.isNotEmpty() }
                    .toMutableList()

                val extensions = mutableListOf<Extension>()
                val uuid = UUID.randomUUID().toString()
                val unwrappedLinks = mutableListOf<String>()

                impressions.addAll(inLineNode
                    .xpath("Impression")
                    .mapNotNull { it.text()?.trim() }
                    .filter { it.isNotBlank() })
                errors.addAll(inLineNode
                    .xpath("Error")
                    .mapNotNull { it.text()?.trim() })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension")
                    .mapNotNull { Extension.createFromXml(it) })
                // Each TVIS child element below an Extension adds its own typed entry, in addition
                // to what Extension.createFromXml returned for the whole Extension. Values are
                // trimmed before conversion, and the order of these calls sets their order in the
                // list.
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISNextRequestAt")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISNextRequestAt(value.toTimeStampISO8601()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISDisplayAt")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISDisplayAt(value.toTimeStampISO8601()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameLeftInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameLeftInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameTopInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameTopInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameWidthInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameWidthInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameHeightInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameHeightInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameExpandedLeftInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameExpandedLeftInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameExpandedTopInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameExpandedTopInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameExpandedWidthInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameExpandedWidthInPlayerPercents(value.toDoubleSafety()) } })
                extensions.addAll(inLineNode
                    .xpath("Extensions/Extension/TVISIFrameExpandedHeightInPlayerPercents")
                    .mapNotNull { it.text()?.trim()?.let { value -> Extension.TVISIFrameExpandedHeightInPlayerPercents(value.toDoubleSafety()) } })

                val adTitle = inLineNode.atXPath("AdTitle")?.text()
                val description = inLineNode.atXPath("Description")?.text()
                // Read from the Ad node itself, not from InLine. A missing or non-numeric value
                // such as "first" becomes null through toIntOrNull.
                val sequence = node.atXPath("@sequence")?.text()?.toIntOrNull()

                return@run Ad.InLine(
                    id = id,
                    adSystem = adSystem,
                    impression = impressions,
                    errors = errors,
                    creatives = creativesWithNotEmptyMediaFiles,
                    extensions = extensions,
                    uuid = uuid,
                    unwrappedLinks = unwrappedLinks,
                    adTitle = adTitle,
                    description = description,
                    sequence = sequence
                )
            }
            else {
                // Neither Wrapper nor InLine was found, so no ad is produced and the errors list
                // is left unchanged.
                return@run null
            }
        }
    }
}
