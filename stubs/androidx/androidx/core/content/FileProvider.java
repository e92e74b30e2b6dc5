// Stand-in for androidx.core.content.FileProvider (served only by Google's repository): hands files under the
// paths of its android.support.FILE_PROVIDER_PATHS meta-data out as content:// URIs and opens them for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
  private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    try {
      String path = file.getCanonicalPath();
      // The first root in XML order that contains the file wins; androidx FileProvider picks the
      // longest matching root.
      for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
        String rootPath = root.getValue().getCanonicalPath();
        if (path.startsWith(rootPath + File.separator)) {
          return new Uri.Builder().scheme("content").authority(authority)
              .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
              .build();
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + file);
  }

  /** name -> folder, from the provider's paths XML (files-path, cache-path, external-files-path). */
  private static Map<String, File> roots(Context context, String authority) {
    ProviderInfo info = context.getPackageManager()
        .resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) {
      throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    }
    Map<String, File> roots = new LinkedHashMap<>();
    try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), META_DATA)) {
      if (xml == null) {
        throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
      }
      for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
        if (type != XmlPullParser.START_TAG) continue;
        File base = null;
        switch (xml.getName()) {
          case "files-path": base = context.getFilesDir(); break;
          case "cache-path": base = context.getCacheDir(); break;
          case "external-files-path": base = context.getExternalFilesDir(null); break;
          // root-path, external-path and the other tags androidx supports are skipped here.
          default: continue;
        }
        String path = xml.getAttributeValue(null, "path");
        roots.put(xml.getAttributeValue(null, "name"), path == null ? base : new File(base, path));
      }
    } catch (org.xmlpull.v1.XmlPullParserException | IOException e) {
      throw new IllegalArgumentException("Failed to parse " + META_DATA, e);
    }
    return roots;
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    String rootName = uri.getPathSegments().get(0);
    File root = roots(getContext(), uri.getAuthority()).get(rootName);
    if (root == null) throw new FileNotFoundException("No root for " + uri);
    File file = new File(root, uri.getPath().substring(rootName.length() + 2));
    return file;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode is ignored and the file is always opened read-only, unlike androidx, which opens it
    // in the requested mode.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File file = fileFor(uri);
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // androidx FileProvider deletes the file and returns 1 or 0; this stub throws.
    throw new UnsupportedOperationException("No external deletes");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("No external updates");
  }
}
