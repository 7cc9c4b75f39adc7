/*
 * Parses an ad XML node into either a Wrapper or an InLine ad, and merges wrapper data into
 * another ad. createFromXml looks for a Wrapper child first and then for an InLine child. For the
 * one it finds, it collects impressions, errors, creatives and extensions into mutable lists and
 * assigns a fresh random uuid. The += operator then appends a Wrapper's lists onto the receiver,
 * records the wrapper's referenceUri in unwrappedLinks and adopts the wrapper's uuid. The
 * constructor keeps the lists it is given, so merging changes them in place.
 */
package ru.valvoro.tvis.models

import java.util.UUID
import org.w3c.dom.Node
import ru.valvoro.tvis.extensions.atXPath
import ru.valvoro.tvis.extensions.text
import ru.valvoro.tvis.extensions.xpath
import ru.valvoro.tvis.utils.ParseUtils.toBool
import ru.valvoro.tvis.utils.ParseUtils.toDoubleSafety
import ru.valvoro.tvis.utils.ParseUtils.toTimeStampISO8601

/**
 * The list properties are mutable so that plusAssign can append to them after construction. ID,
 * adSystem and unwrappedLinks stay private, so only the class's own code reads them.
 */
abstract class Ad(private val ID: String?,
                  private val adSystem: String?,
                  public val impression: MutableList<String>,
                  public val errors: MutableList<String>,
                  public val creatives: MutableList<Creative>,
                  public val extensions: MutableList<Extension>,

                  uuid: String,
                  private val unwrappedLinks: MutableList<String>) {

    /**
     * Starts as the value passed to the constructor. In this class, only plusAssign replaces it,
     * using the merged wrapper's uuid.
     */
    public var uuid: String = uuid
        private set

    /**
     * Adds referenceUri, which holds the untrimmed text of the VASTAdTagURI child. Because the
     * property is non-null, createFromXml throws a NullPointerException on its !! when a Wrapper
     * node has no such text.
     */
    class Wrapper(ID: String?,
                  adSystem: String?,
                  impression: MutableList<String>,
                  errors: MutableList<String>,
                  creatives: MutableList<Creative>,
                  extensions: MutableList<Extension>,
                  uuid: String,
                  unwrappedLinks: MutableList<String>,
    public val referenceUri: String):

        Ad(ID, adSystem, impression, errors, creatives, extensions, uuid, unwrappedLinks)

    /**
     * Adds adTitle and description, both nullable. They are the untrimmed texts of the AdTitle and
     * Description children, or null when the child is absent.
     */
    class InLine(ID: String?,
                 adSystem: String?,
                 impression: MutableList<String>,
                 errors: MutableList<String>,
                 creatives: MutableList<Creative>,
                 extensions: MutableList<Extension>,
                 uuid: String,
                 unwrappedLinks: MutableList<String>,
    private val adTitle: String?,
    private val description: String?):

        Ad(ID, adSystem, impression, errors, creatives, extensions, uuid, unwrappedLinks)


    companion object {
        /**
         * The Wrapper branch is checked first. A node holding both a Wrapper and an InLine child
         * therefore yields a Wrapper, and a node holding neither yields null.
         */
        fun createFromXml(node: Node): Ad?  {
            val wrapperNode = node.atXPath("Wrapper")
            val inLineNode = node.atXPath("InLine")

            if (wrapperNode != null) {
                val id = wrapperNode.atXPath("//@id")?.text()
                val adSystem = wrapperNode.atXPath("AdSystem")?.text()
                val errors = mutableListOf<String>()
                val extensions = mutableListOf<Extension>()

                // Any Creative child for which Creative.createFromXml returns null is dropped, so
                // the list may be shorter than the number of Creative nodes.
                val creatives = wrapperNode.xpath("Creatives/Creative")
                    .map { Creative.createFromXml(it) }.filterNotNull().toMutableList()

                val impression = mutableListOf<String>()

                // A new random uuid is made on every call, so parsing the same XML twice gives two
                // ads with different uuids.
                val uuid = UUID.randomUUID().toString()
                val unwrappedLinks = mutableListOf<String>()

                // Impression texts are trimmed, and missing or blank ones are dropped. For
                // example, "  abc " is stored as "abc", while "   " is skipped.
                impression.addAll(
                    wrapperNode.xpath("Impression")
                        .map { it.text()?.trim() }.filter { it != null && it.isNotBlank() }.filterNotNull()
                )

                // Error texts are trimmed but, unlike impressions, blank entries are kept. All
                // Error entries come before all NoBannerError entries.
                errors.addAll(wrapperNode.xpath("Error")
                        .map { it.text()?.trim() }.filterNotNull())

                errors.addAll(wrapperNode.xpath("NoBannerError")
                    .map { it.text()?.trim() }.filterNotNull())

                // Extensions that Extension.createFromXml cannot build come back as null and are
                // removed.
                extensions.addAll(wrapperNode.xpath("Extensions/Extension")
                        .map { Extension.createFromXml(it) }.filterNot { null == it }.filterNotNull())

                val referenceUri = wrapperNode.atXPath("VASTAdTagURI")?.text()

                return Wrapper(id, adSystem, impression, errors, creatives, extensions, uuid, unwrappedLinks, referenceUri!!)
            }

            if (inLineNode != null) {
                val id = inLineNode.atXPath("//@id")?.text()
                val adSystem = inLineNode.atXPath("AdSystem")?.text()
                val errors = mutableListOf<String>()
                val extensions = mutableListOf<Extension>()

                // The InLine branch builds creatives, impressions, errors and generic extensions
                // the same way as the Wrapper branch. It then adds the TVIS-specific extensions
                // read directly from the XML.
                val creatives = inLineNode.xpath("Creatives/Creative")
                        .map { Creative.createFromXml(it) }.filterNotNull().toMutableList()

                val impression = mutableListOf<String>()

                val uuid = UUID.randomUUID().toString()
                val unwrappedLinks = mutableListOf<String>()

                impression.addAll(
                        inLineNode.xpath("Impression")
                                .map { it.text()?.trim() }.filter { it != null && it.isNotBlank() }.filterNotNull()
                )

                errors.addAll(inLineNode.xpath("Error").map { it.text()?.trim() }.filterNotNull())
                errors.addAll(inLineNode.xpath("NoBannerError").map { it.text()?.trim() }.filterNotNull())

                extensions.addAll(inLineNode.xpath("Extensions/Extension")
                        .map { Extension.createFromXml(it) }.filterNotNull())

                // These nodes are read in addition to whatever Extension.createFromXml built from
                // their parent Extension. Each node with text adds one TVISNextRequestAt, with the
                // text parsed by toTimeStampISO8601, so several nodes add several entries.
                extensions.addAll(inLineNode.xpath("Extensions/Extension/TVISNextRequestAt")
                        .map { it.text()?.trim() }.filterNotNull().map { Extension.TVISNextRequestAt(it.toTimeStampISO8601()) })

                // Works like TVISNextRequestAt: one TVISDisplayAt per node that has text, with the
                // time parsed by toTimeStampISO8601.
                extensions.addAll(inLineNode.xpath("Extensions/Extension/TVISDisplayAt")
                        .map { it.text()?.trim() }.filterNotNull().map { Extension.TVISDisplayAt(it.toTimeStampISO8601()) })

                // The "InTVISArea" variants are stored as the "InPlayer" extensions; the last node found wins
                inLineNode.xpath("Extensions/Extension/TVISIFrameLeftInPlayerPercents")
                        .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameLeftInTVISAreaPercents")).lastOrNull()?.also {
                                    it.text()?.trim()?.also { text ->
                                        extensions.add(
                                            Extension.TVISIFrameLeftInPlayerPercents(
                                                value = text.toDoubleSafety()
                                            )
                                        )
                                    }
                        }

                // Same selection rule as the left position: the last matching node, with
                // InTVISArea winning, adds at most one top extension.
                inLineNode.xpath("Extensions/Extension/TVISIFrameTopInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameTopInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameTopInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                // Width follows the same rule, adding at most one WidthInPlayerPercents built from
                // the chosen node's text.
                inLineNode.xpath("Extensions/Extension/TVISIFrameWidthInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameWidthInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameWidthInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                // Height follows the same rule, adding at most one HeightInPlayerPercents.
                inLineNode.xpath("Extensions/Extension/TVISIFrameHeightInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameHeightInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameHeightInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                // The four expanded-frame values below use the same pairing of InPlayer and
                // InTVISArea nodes. Each stores its value under its InPlayer extension type.
                inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedLeftInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedLeftInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameExpandedLeftInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedTopInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedTopInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameExpandedTopInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedWidthInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedWidthInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameExpandedWidthInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedHeightInPlayerPercents")
                    .plus(inLineNode.xpath("Extensions/Extension/TVISIFrameExpandedHeightInTVISAreaPercents")).lastOrNull()?.also {
                        it.text()?.trim()?.also { text ->
                            extensions.add(
                                Extension.TVISIFrameExpandedHeightInPlayerPercents(
                                    value = text.toDoubleSafety()))
                        }
                    }

                // This element has no InTVISArea counterpart. Only the last node counts, and its
                // trimmed text is converted with toBool.
                inLineNode.xpath("Extensions/Extension/TVISDisplayLongTime").lastOrNull()?.also {
                    it.text()?.trim()?.also { text ->
                        extensions.add(
                            Extension.TVISDisplayLongTime(
                                value = text.toBool()))
                    }
                }

                // Unlike impressions and errors, the title and description are stored untrimmed.
                val adTitle = inLineNode.atXPath("AdTitle")?.text()
                val description = inLineNode.atXPath("Description")?.text()

                return InLine(id, adSystem, impression, errors, creatives, extensions, uuid, unwrappedLinks, adTitle, description)
            }
            // Reached only when the node has neither a Wrapper nor an InLine child.
            return null
        }
    }

    /**
     * Appends the wrapper's impressions, errors, extensions and creatives after the receiver's own
     * entries, without removing duplicates. For example, impressions [a] += a wrapper with [b]
     * gives [a, b]. The wrapper's lists are only read, while the receiver's lists are changed in
     * place.
     */
    operator fun plusAssign(ad: Wrapper) {
        this.impression.addAll(ad.impression)
        this.errors.addAll(ad.errors)
        this.extensions.addAll(ad.extensions)
        this.creatives.addAll(ad.creatives)
        // Each merge adds one entry, so after n merges this list holds the n wrappers'
        // referenceUri values in merge order.
        this.unwrappedLinks.add(ad.referenceUri)
        // The receiver takes the wrapper's uuid, so after several merges the uuid of the last
        // merged wrapper is the one kept.
        this.uuid = ad.uuid
    }
}
