/*
 * Answers a commit request with 404 when the database or table header is missing or empty, and 200
 * otherwise; the handler only checks the headers and touches no data.
 */
package iie.idriller.loadserver.server.source;

import iie.idriller.loadserver.constant.IDrillerDefault;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommitServlet extends HttpServlet {

	private static final long serialVersionUID = 7141037009001641198L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String dbName = request.getHeader(IDrillerDefault.EVENT_DATABASE_NAME);
        String tblName = request.getHeader(IDrillerDefault.EVENT_TABLE_NAME);
        if(dbName == null || dbName.length() <= 0 || tblName == null || tblName.length() <= 0){
        	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }else{
        	response.setStatus(HttpServletResponse.SC_OK);
        }
        response.flushBuffer();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// GET is handled exactly like POST.
		this.doPost(request, response);
	}

}
