/*
 * Maps file names to MIME types through an XML resource. load parses the resource's type entries
 * into a map the first time it is needed and keeps it; it is @Synchronized, so concurrent first
 * calls parse only once. getMimeType takes the text from the last dot and lower-cases it, so
 * Photo.JPG looks up .jpg.
 */
package com.tencent.moe.mime

import android.content.Context
import com.tencent.moe.file.R
import org.xmlpull.v1.XmlPullParser
import java.util.Locale

object MimeTypesTools {
    /**
     * Extension with its leading dot, lower case, to MIME type, read once from res/xml/mimetypes.xml.
     */
    private var mMimeTypes: HashMap<String, String>? = null

    @Synchronized
    private fun load(context: Context): Map<String, String> {
        // Once the map is cached, later calls return it without parsing again.
        mMimeTypes?.let { return it }
        val types = HashMap<String, String>()
        val parser = context.resources.getXml(R.xml.mimetypes)
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "type") {
                    // Each type tag adds one extension to mimetype entry; a later tag for the same
                    // extension replaces the earlier one.
                    types[parser.getAttributeValue(null, "extension")] = parser.getAttributeValue(null, "mimetype")
                }
            }
        } finally {
            parser.close()
        }
        mMimeTypes = types
        return types
    }

    /**
     * Returns the MIME type for the file name's extension, or null when the name has none or it is
     * not listed.
     */
    fun getMimeType(context: Context, fileName: String): String? {
        // The last dot decides, so a.tar.gz looks up .gz, and a name ending in a dot looks up ".".
        val index = fileName.lastIndexOf('.')
        if (index < 0) {
            return null
        }
        return load(context)[fileName.substring(index).lowercase(Locale.ROOT)]
    }
}
