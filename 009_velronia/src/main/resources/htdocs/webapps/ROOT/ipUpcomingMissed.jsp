<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ipUpcomingMissed</title></head>
<body>
<h2>ipUpcomingMissed</h2>
<table>
<tr><td>leftLink</td><td><%= request.getAttribute("leftLink") == null ? "" : request.getAttribute("leftLink") %></td></tr>
<tr><td>leftLinkLabel</td><td><%= request.getAttribute("leftLinkLabel") == null ? "" : request.getAttribute("leftLinkLabel") %></td></tr>
<tr><td>records</td><td><table>
<tr><th>login</th><th>profileName</th><th>hostName</th><th>ipAddressAsString</th><th>nextRunAbsoluteAsString</th><th>alive</th></tr>
<% if (request.getAttribute("records") != null) for (Object ob : (java.util.Collection) request.getAttribute("records")) { com.velronia.syncrify.bean.LastRunRecordBean b = (com.velronia.syncrify.bean.LastRunRecordBean) ob; %>
<tr><td><%= b.getLogin() %></td><td><%= b.getProfileName() %></td><td><%= b.getHostName() %></td><td><%= b.getIpAddressAsString() %></td><td><%= b.getNextRunAbsoluteAsString() %></td><td><%= b.isAlive() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>rightLink</td><td><%= request.getAttribute("rightLink") == null ? "" : request.getAttribute("rightLink") %></td></tr>
<tr><td>rightLinkLabel</td><td><%= request.getAttribute("rightLinkLabel") == null ? "" : request.getAttribute("rightLinkLabel") %></td></tr>
<tr><td>fn</td><td><%= request.getAttribute("fn") == null ? "" : request.getAttribute("fn") %></td></tr>
<tr><td>jfn</td><td><%= request.getAttribute("jfn") == null ? "" : request.getAttribute("jfn") %></td></tr>
<tr><td>recipient</td><td><%= request.getAttribute("recipient") == null ? "" : request.getAttribute("recipient") %></td></tr>
<tr><td>attachedInline</td><td><%= request.getAttribute("attachedInline") == null ? "" : request.getAttribute("attachedInline") %></td></tr>
<tr><td>subject</td><td><%= request.getAttribute("subject") == null ? "" : request.getAttribute("subject") %></td></tr>
<tr><td>message</td><td><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
<tr><td>activityBean</td><td><%= request.getAttribute("activityBean") == null ? "" : request.getAttribute("activityBean") %></td></tr>
<tr><td>logRecipient</td><td><%= request.getAttribute("logRecipient") == null ? "" : request.getAttribute("logRecipient") %></td></tr>
<tr><td>details</td><td><%= request.getAttribute("details") == null ? "" : request.getAttribute("details") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="mdh">
<p>st <input type="text" name="st"></p>
<p>fn <input type="text" name="fn"></p>
<p>subject <input type="text" name="subject"></p>
<p>recipient <input type="text" name="recipient"></p>
<p>message <input type="text" name="message"></p>
<p>pwd <input type="password" name="pwd"></p>
<p>id <input type="text" name="id"></p>
<p>logRecipient <input type="text" name="logRecipient"></p>
<p>profileName <input type="text" name="profileName"></p>
<p>jn <input type="text" name="jn"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
