/*
 * Sends the progress page with the message stored in the session, or a default text when there is
 * none. A Refresh header reloads this same page every three seconds, and the session is then
 * marked as having shown the message.
 */
package com.b2.sqlcdsn;

import javax.servlet.http.HttpUtils;

/////
// Action for sending the progress page.
/////
public class GetProgressAction extends SqlcAction
{
	GetProgressAction() throws SqlcDsnException
	{ 	}
	void doSqlcAction() throws SqlcDsnException
	{
		final String message = session.getProgressMessage();
		final String emptyMessage = getLocalString("Nothing to display at this time");
		String s = HttpUtils.getRequestURL(req).toString();
		String url = res.encodeUrl(s + "?pgid=GetProgress");
		res.setHeader("Refresh", "3; URL=" + url);
		sendHtml("GetProgress.htm", new GenerateDynamicHTML()
				{
					public void sendDynamic(String tag)
					{
						if (tag.equals("ProgressText"))
						{
							GetProgressAction.this.out.write(message != null ? message : emptyMessage);
						}
					}
				});
		session.setProgressDisplayed();
	}
}
