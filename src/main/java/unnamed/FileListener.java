/*
 * Callback interface with one method each for a file being added, removed or changed.
 */
package unnamed;

import java.io.File;

public interface FileListener
{

  void onFileAdded(File file);

  void onFileRemoved(File file);

  void onFileChanged(File file);

}
