<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ModifyRawFile</title></head>
<body>
<h2>ModifyRawFile</h2>
<table>
<tr><td>ft</td><td><%= request.getAttribute("ft") == null ? "" : request.getAttribute("ft") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="modifyRawFile">
<p>fn <input type="text" name="fn"></p>
<p>pt <input type="text" name="pt"></p>
<p>modifiedText <input type="text" name="modifiedText"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
