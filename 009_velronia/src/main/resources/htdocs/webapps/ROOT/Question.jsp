<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Question</title></head>
<body>
<h2>Question</h2>
<table>
<tr><td>question</td><td><%= request.getAttribute("question") == null ? "" : request.getAttribute("question") %></td></tr>
<tr><td>yesLink</td><td><%= request.getAttribute("yesLink") == null ? "" : request.getAttribute("yesLink") %></td></tr>
<tr><td>noLink</td><td><%= request.getAttribute("noLink") == null ? "" : request.getAttribute("noLink") %></td></tr>
</table>
</body>
</html>
