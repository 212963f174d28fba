/*
 * Returns a pretty-printed JSON snapshot of the server's settings and cached table metadata.
 * doPost copies values from the ServerConfiguration singleton into "confMap" under client-facing
 * names and puts the TableCaches table map under "tableInfo". It serializes both with Gson and
 * passes the text through jsonFormatter before writing it. GET is served by the same code.
 */
package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowTableServlet extends HttpServlet{
	public Logger log = LoggerFactory.getLogger(ConnectionServlet.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException{
		//信息配置写入
		ServerConfiguration conf = ServerConfiguration.getInstance();
		Gson gson = new Gson();
		Map<String,Object> resultMap = new HashMap<String, Object>();
		Map<String,Object>confMap = new HashMap<String, Object>();
		TableCaches tableCaches =TableCaches.getInstance();
		// These keys differ from the getter names; for example, getClientThreadNum goes out as
		// "loadSize" and getZKRoot as "zkGroupNode".
		confMap.put("httpPort", conf.getServerPort());
		confMap.put("zkGroupNode",conf.getZKRoot());
		confMap.put("zkHost", conf.getZkIp());
		confMap.put("zkOuttimeInMillisecond",conf.getZkTimeout());
		confMap.put("zkPort", conf.getZkPort());
		confMap.put("clientCacheNum",conf.getClientBufferSize());
		confMap.put("clientCacheTime",conf.getClientBufferTime());
		confMap.put("loadSize", conf.getClientThreadNum());
		resultMap.put("confMap", confMap);
		resultMap.put("tableInfo", tableCaches.getTableMap());
		response.getWriter().write(jsonFormatter(gson.toJson(resultMap)));

		response.setStatus(HttpServletResponse.SC_OK);
		response.flushBuffer();
	}
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws IOException {
		this.doPost(request, response);
	}

	/**
	 * Parses the compact JSON into a tree and writes it out again with indentation and line
	 * breaks; text that is not valid JSON makes the parse throw.
	 */
	public String jsonFormatter(String uglyJSONString){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(uglyJSONString);
        return gson.toJson(je);
}

}
