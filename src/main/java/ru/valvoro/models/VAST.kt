/*
 * Turns a VAST XML node into a VAST object holding its version, top-level Error texts and parsed
 * ads. createFromXml reads these, builds each Ad with its own copy of the errors, drops ads that
 * fail to parse, then orders inline ads by sequence.
 */
package ru.valvoro.models

import org.w3c.dom.Node
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.number
import ru.valvoro.extensions.text
import ru.valvoro.extensions.xpath

class VAST(private val url: String, private val version: Double, val pods: List<Ad>, val errors: List<String>) {

    companion object {

        /**
         * The sort is stable, so sequences 2, none, 1 become 1, 2, none, and non-InLine ads keep
         * their relative order at the end.
         */
        fun createFromXml(url: String, xml: Node, allowedAdvertDomains: List<String>): VAST {
            val version = xml.atXPath("@version")?.number ?: 0.0
            val errors = xml.xpath("Error").mapNotNull { it.text()?.trim() }
            // Ads without a sequence number go last
            val pods = xml.xpath("Ad")
                    .mapNotNull {
                        // Each Ad gets a fresh mutable copy, so changes made through it stay out
                        // of the shared errors list.
                        Ad.createFromXml(
                                vastUrl = url,
                                node = it,
                                errors = errors.toMutableList(),
                                allowedAdvertDomains = allowedAdvertDomains
                        )
                    }
                    .sortedBy { if (it is Ad.InLine) it.sequence ?: Int.MAX_VALUE else Int.MAX_VALUE }
            return VAST(
                    url = url,
                    version = version,
                    pods = pods,
                    errors = errors
            )
        }
    }

}
