// Stand-in for androidx.documentfile.provider.DocumentFile (androidx documentfile library): works
// over file:// tree uris (a java.io.File), so that a folder chosen in the picker can be scanned.
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DocumentFile {
    /** Used when MimeTypeMap knows no type for the extension (it starts empty under Robolectric). */
    private static final Map<String, String> AUDIO_TYPES = new HashMap<>();

    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("aac", "audio/aac");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("opus", "audio/ogg");
        AUDIO_TYPES.put("wav", "audio/x-wav");
    }

    private final File file;

    private DocumentFile(File file) {
        this.file = file;
    }

    /**
     * Returns the folder a "file" uri points at, or null for any other uri (content trees are not
     * served by this stand-in).
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null || !"file".equalsIgnoreCase(treeUri.getScheme()) || treeUri.getPath() == null) {
            return null;
        }
        return new DocumentFile(new File(treeUri.getPath()));
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getName() {
        return file.getName();
    }

    /** The MIME type from the file extension; null for directories and unknown extensions. */
    public String getType() {
        if (file.isDirectory()) return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return null;
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : AUDIO_TYPES.get(extension);
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /** The folder's entries sorted by path; empty for a file or an unreadable folder. */
    public DocumentFile[] listFiles() {
        File[] children = file.listFiles();
        if (children == null) return new DocumentFile[0];
        Arrays.sort(children);
        DocumentFile[] result = new DocumentFile[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = new DocumentFile(children[i]);
        }
        return result;
    }
}
