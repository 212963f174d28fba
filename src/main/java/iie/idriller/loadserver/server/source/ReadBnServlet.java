package iie.idriller.loadserver.server.source;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.fileutil.BinaryFileReader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns raw bytes from a binary file at the requested path and offset. The path must resolve to
 * a location under the configured BF data folder plus iDriller/BINARY; otherwise the request, like
 * any other failure, gets 404.
 */
public class ReadBnServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	Logger log = LoggerFactory.getLogger(ReadBnServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String jsonParam = request.getParameter("jsonParam");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();

		Map<String, Object> paramMap = gson.fromJson(jsonParam, type);

		String path = null;
		String offset = null;

		try {
			// A missing "offset" or "path" key throws here and gives 404.
			offset = paramMap.get("offset").toString();
			path = paramMap.get("path").toString();
			File binaryFolder = new File((String) ServerConfiguration.getInstance().getValue(
					ServerConfiguration.BF_DATA_FOLDER), "iDriller" + File.separator + "BINARY");
			// Both sides are canonicalised before the comparison, so ".." segments and links are
			// resolved first. Path.startsWith compares whole name elements, so
			// "/data/iDriller/BINARYX/f" does not match "/data/iDriller/BINARY".
			if (!new File(path).getCanonicalFile().toPath().startsWith(binaryFolder.getCanonicalFile().toPath())) {
				throw new IOException("path outside the binary folder: " + path);
			}

			BinaryFileReader binaryReader = new BinaryFileReader();
			binaryReader.open(path);

			// The offset is passed to the reader as the raw string from the request.
			byte[] bytes = binaryReader.read(offset);
			

			// A null or empty read still answers 200, with an empty body.
			if (bytes != null && bytes.length > 0) {
				response.getOutputStream().write(bytes);
			}

			response.setStatus(HttpServletResponse.SC_OK);
			response.flushBuffer();

		} catch (Exception e) {
			log.error("read binary error in " + e);
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		
		response.flushBuffer();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		this.doPost(request, response);
	}

}
