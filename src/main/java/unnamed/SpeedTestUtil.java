/*
 * Fetches the client's reported location and a server list as XML, ranks servers by distance from
 * that location and picks the nearest one that answers with HTTP 200. loadClientConfig supplies
 * the coordinates selectBestServer needs, loadServers supplies the list it sorts, and
 * getBestServer returns what the last selection stored. The selection state lives in static
 * fields, so concurrent selections would share it.
 */
package unnamed;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 描述:测速工具类
 */
public class SpeedTestUtil {

  /**
   * Static search state, reset at the start of every selectBestServer call.
   */
  private static int serverIndex = 0;
  private static boolean searching = true;
  private static ServerInfo bestServer;

  public static ServerInfo getBestServer() {
    return bestServer;
  }

  /**
   * Sorts serverList in place by whole-kilometre distance and returns it, or returns null when no
   * server answered 200. A non-numeric lat or lon in clientConfig throws NumberFormatException out
   * of this method, since that parsing sits outside any try.
   */
  public static ArrayList<ServerInfo> selectBestServer(final ClientConfig clientConfig, ArrayList<ServerInfo> serverList) {
    int serverDistance = 0;
    serverIndex = 0;
    searching = true;

    Location userLoc = new Location("android_device");
    userLoc.setLatitude(Double.parseDouble(clientConfig.lat));
    userLoc.setLongitude(Double.parseDouble(clientConfig.lon));

    for (int i = 0; i < serverList.size(); i++) {
      Location serverLoc = new Location("ookla_server");
      serverLoc.setLatitude(serverList.get(i).lat);
      serverLoc.setLongitude(serverList.get(i).lon);
      // distanceTo gives metres; truncating to int and then integer-dividing by 1000 stores whole
      // kilometres, so 12,345.9 m becomes 12345 and then 12.
      serverDistance = (int) userLoc.distanceTo(serverLoc);
      serverList.get(i).setDistance(serverDistance / 1000);
    }

    //根据本地经纬度到服务器的距离对服务器列表进行排序
    Collections.sort(serverList, new Comparator() {
      @Override
      public int compare(Object a, Object b) {
        return compareByDistance((ServerInfo) a, (ServerInfo) b);
      }

      private int compareByDistance(ServerInfo a, ServerInfo b) {
        return a.distance - b.distance;
      }
    });

    //寻找最优的测速服务器
    while (searching && serverIndex < serverList.size()) {
      try {
        URL serverUrl = new URL(serverList.get(serverIndex).url);
        long before = System.currentTimeMillis();
        HttpURLConnection serverCon = (HttpURLConnection) serverUrl.openConnection();
        int rc;
        try {
          // A 100 ms connect timeout keeps unreachable servers from stalling the search; a timeout
          // surfaces as SocketTimeoutException and skips that server.
          serverCon.setConnectTimeout(100);
          rc = serverCon.getResponseCode();
        } finally {
          // disconnect runs in finally so the connection is released even when getResponseCode
          // throws.
          serverCon.disconnect();
        }
        Log.d("ParseXmlUtil", "response time = " + (System.currentTimeMillis() - before));
        Log.d("ParseXmlUtil", "response code = " + rc);
        if (rc == 200) {
          Log.d("ParseXmlUtil", "final auto server = " + serverList.get(serverIndex).name);
          Log.d("ParseXmlUtil", "final auto server = " + serverList.get(serverIndex).sponsor);
          bestServer = serverList.get(serverIndex);
          searching = false;
        } else {
          serverIndex++;
        }
      } catch (MalformedURLException mURL) {
        serverIndex++;
      } catch (SocketTimeoutException stE) {
        serverIndex++;
      } catch (IOException ioE) {
        serverIndex++;
      }
    }

    // searching still being true means every server was tried without a 200.
    return searching ? null : serverList;
  }

  /**
   * Parses the remote list, or after any failure the bundled raw resource named ookla_servers,
   * into ServerInfo entries, leaving out servers whose url contains an underscore. It returns a
   * list rather than null; the list is partial if the fallback parse fails part way.
   */
  public static ArrayList<ServerInfo> loadServers(Activity activity) {
    String srcName;
    String srcCc;
    String srcLat;
    String srcLon;
    String srcUrlAddr;
    String srcSponsor;
    ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();
    int srcId;
    try {
      URL serversUrl = new URL("https://c.speedtest.net/speedtest-servers-static.php");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder  = factory.newDocumentBuilder();
      InputStream serversInS = serversUrl.openStream();
      Document document;
      try {
        document = builder.parse(serversInS);
      } finally {
        serversInS.close();
      }
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(document);
      // A copy of the fetched XML is written to serverListPath before the entries are read; if
      // this write fails, the catch discards the remote data and the bundled list is used instead.
      StreamResult result = new StreamResult(new File(SpeedTestConfig.serverListPath));
      transformer.transform(source, result);
      document.getDocumentElement().normalize();

      NodeList servers = document.getElementsByTagName("server");
      int totalServers = servers.getLength();
      for (int s = 0; s < totalServers; s++) {
        srcId = Integer.parseInt(((Element) servers.item(s)).getAttribute("id"));
        srcCc = ((Element) servers.item(s)).getAttribute("cc");
        srcName = ((Element) servers.item(s)).getAttribute("name");
        srcUrlAddr = ((Element) servers.item(s)).getAttribute("url");
        srcSponsor = ((Element) servers.item(s)).getAttribute("sponsor");
        srcLat = ((Element) servers.item(s)).getAttribute("lat");
        srcLon = ((Element) servers.item(s)).getAttribute("lon");
        String srcCountry = ((Element) servers.item(s)).getAttribute("country");

        ServerInfo newServer = new ServerInfo(srcId, srcCc, srcCountry, srcName, srcUrlAddr, srcSponsor, Double.parseDouble(srcLat), Double.parseDouble(srcLon));
        if (!newServer.url.contains("_")) {
          serverList.add(newServer);
        }
      }
    } catch (Exception e) {
      //发生异常之后清空服务器列表
      serverList.clear();

      //获取本地服务器列表
      int localServResId = activity.getResources().getIdentifier("ookla_servers", "raw", activity.getPackageName());
      Log.d("ParseXmlUtil", "obtain ookla servers txt file resource id = " + localServResId);
      // The bundled list is looked up by resource name at run time; a parse error here is only
      // printed, leaving whatever entries were added before it.
      InputStream localServInS = activity.getResources().openRawResource(localServResId);
      try {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document dom = builder.parse(localServInS);
        dom.getDocumentElement().normalize();

        NodeList servers = dom.getElementsByTagName("server");
        int totalServers = servers.getLength();
        for (int s = 0; s < totalServers; s++) {
          srcId = Integer.parseInt(((Element) servers.item(s)).getAttribute("id"));
          srcCc = ((Element) servers.item(s)).getAttribute("cc");
          srcName = ((Element) servers.item(s)).getAttribute("name");
          srcUrlAddr = ((Element) servers.item(s)).getAttribute("url");
          srcSponsor = ((Element) servers.item(s)).getAttribute("sponsor");
          srcLat = ((Element) servers.item(s)).getAttribute("lat");
          srcLon = ((Element) servers.item(s)).getAttribute("lon");
          String srcCountry = ((Element) servers.item(s)).getAttribute("country");
          ServerInfo currentServer = new ServerInfo(srcId, srcCc, srcCountry, srcName, srcUrlAddr, srcSponsor, Double.parseDouble(srcLat), Double.parseDouble(srcLon));
          if (!currentServer.url.contains("_")) {
            serverList.add(currentServer);
          }
        }

      } catch (Exception ex) {
      ex.printStackTrace();
      } finally {
        try {
          localServInS.close();
        } catch (IOException closeE) {
          closeE.printStackTrace();
        }
      }
    }

    return serverList;
  }

  /**
   * Returns the first client element's ip, lat, lon and isp as a ClientConfig, or null on any
   * failure, including a response with no client element, where item(0) is null and getAttribute
   * throws inside the try.
   */
  public static ClientConfig loadClientConfig() {
    ClientConfig clientConfig = null;
    String tempLat;
    String tempLon;
    String tempIp;
    String tempIsp;
    try {
      URL urlAddr = new URL("https://www.speedtest.net/speedtest-config.php");
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      InputStream configInS = urlAddr.openStream();
      Document document;
      try {
        document = builder.parse(configInS);
      } finally {
        configInS.close();
      }
      document.getDocumentElement().normalize();
      NodeList nodeLst = document.getElementsByTagName("client");
      tempIp = ((Element) nodeLst.item(0)).getAttribute("ip");
      tempLat = ((Element) nodeLst.item(0)).getAttribute("lat");
      tempLon = ((Element) nodeLst.item(0)).getAttribute("lon");
      tempIsp = ((Element) nodeLst.item(0)).getAttribute("isp");
      clientConfig = new ClientConfig(tempIp, tempLat, tempLon, tempIsp);
    } catch (Exception e) {
      e.printStackTrace();
      }
    return clientConfig;
  }
}
