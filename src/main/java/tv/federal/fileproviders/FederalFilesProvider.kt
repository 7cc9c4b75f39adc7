/*
 * A subclass of the AndroidX FileProvider that adds no behavior of its own.
 */
package tv.federal.fileproviders

import androidx.core.content.FileProvider

class FederalFilesProvider : FileProvider()
