// Stand-in for androidx.core.content.pm.PackageInfoCompat (served only by Google's repository): the version code as a long.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public final class PackageInfoCompat {
  private PackageInfoCompat() {
  }

  @SuppressWarnings("deprecation")
  public static long getLongVersionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }
}
