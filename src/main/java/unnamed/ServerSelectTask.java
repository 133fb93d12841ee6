/*
 * Loads the client location, fetches the server list and picks the best server on a background
 * thread, then hands the sorted list and that server to a callback on the main thread.
 * doInBackground runs fetchServers, whose result flows to onPostExecute and then deliverServers.
 * When the config, the list or the selection comes back null, it reports error code 0 from the
 * worker thread and returns null, which deliverServers then ignores.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * 描述:服务任务线程
 */


public class ServerSelectTask extends AsyncTask<Void, Void, ArrayList<ServerInfo>> {

  private static final String TAG = ServerSelectTask.class.getSimpleName();

  private Activity activity;
  private ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
  private ServerSelectCallback callback;
  private volatile boolean running = true;
  private ClientConfig clientConfig;
  /**
   * Copied from the utility's static field right after selectBestServer, so it reflects that call.
   */
  private ServerInfo bestServer;

  public ServerSelectTask(Activity activity) {
    this.activity = activity;
  }

  protected ArrayList<ServerInfo> fetchServers(Void... voids) {
    clientConfig = SpeedTestUtil.loadClientConfig();

    if (clientConfig == null) {
      callback.onError(0);
    } else {
      servers = SpeedTestUtil.loadServers(activity);

      //获取服务器列表失败
      if (servers == null) {
        callback.onError(0);
      } else {
        servers = SpeedTestUtil.selectBestServer(clientConfig, servers);
        bestServer = SpeedTestUtil.getBestServer();
        if (servers == null) {
          callback.onError(0);
        } else {
          return servers;
        }
      }
    }

    //其它情况 返回空
    return null;
  }

  public void cancel() {
    running = false;
  }

  /**
   * Must be set before execute, because fetchServers calls the callback without a null check.
   */
  public void setCallback(ServerSelectCallback callback) {
    this.callback = callback;
  }

  protected void deliverServers(ArrayList<ServerInfo> servers) {
    super.onPostExecute(servers);
    if (servers != null && callback != null) {
      callback.onServersLoaded(servers, bestServer);
    }
  }

  @Override
  protected ArrayList<ServerInfo> doInBackground(Void... params) {
    return fetchServers(params);
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    running = false;
  }

  @Override
  protected void onPostExecute(ArrayList<ServerInfo> servers) {
    deliverServers(servers);
  }


}
