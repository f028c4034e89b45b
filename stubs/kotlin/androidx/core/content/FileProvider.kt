// Stand-in for androidx.core's FileProvider, which no registry here serves: only getUriForFile,
// for files under the app's cache, as res/xml/file_paths.xml shares them ("updates/").
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

class FileProvider {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val relative = file.canonicalFile.relativeTo(File(context.cacheDir, "updates").canonicalFile).path
            require(!relative.startsWith("..")) { "Failed to find configured root that contains $file" }
            return Uri.Builder().scheme("content").authority(authority).appendPath("updates").appendPath(relative).build()
        }
    }
}
