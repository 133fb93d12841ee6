/*
 * Receives final download and upload results, the distance-sorted server list with the chosen best
 * server, and error codes.
 */
package unnamed;

import java.util.ArrayList;

public interface ServerSelectCallback {
  public void onDownloadResult(double downloadSpeed);
  public void onUploadResult(double uploadSpeed);
  public void onServersLoaded(ArrayList<ServerInfo> servers, ServerInfo bestServer);
  public void onError(int errId);
}
