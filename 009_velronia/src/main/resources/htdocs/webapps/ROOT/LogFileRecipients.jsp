<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>LogFileRecipients</title></head>
<body>
<h2>LogFileRecipients</h2>
<table>
<tr><td>jobData</td><td><%= request.getAttribute("jobData") == null ? "" : request.getAttribute("jobData") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="debug">
<p>st <input type="text" name="st"></p>
<p>jn <input type="text" name="jn"></p>
<p>pName <input type="text" name="pName"></p>
<p>pValue <input type="text" name="pValue"></p>
<p>cpk <input type="text" name="cpk"></p>
<p>ep <input type="text" name="ep"></p>
<p>p <input type="text" name="p"></p>
<p>d <input type="text" name="d"></p>
<p>recipient <input type="text" name="recipient"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
