/*
 * Receives live download and upload speed readings, the loaded server list with its chosen best
 * server, and error codes.
 */
package unnamed;

import java.util.ArrayList;

public interface RealTimeSpeedListener {
  public void onDownloadSpeed(double speed, boolean done);
  public void onUploadSpeed(double speed, boolean done);
  public void onServersLoaded(ArrayList<ServerInfo> servers, ServerInfo bestServer);
  public void onError(int errId);
}
