import java.io.File;

// ===============================================================================
public class FILES
{
  // ---------------------------------------------------------------------------
  // The leading '@' stands for the folder the installer was loaded from: "@scripts" becomes
  // "<that folder>/scripts".
  static String get_full_name(String name)
  {
    // Drops the first character unchecked; an empty name throws StringIndexOutOfBoundsException.
    return install.getcurrdir() + File.separator + name.substring(1);
  }
}
