<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VariableQuestionnaire</title></head>
<body>
<h2>VariableQuestionnaire</h2>
<table>
<tr><td>varType</td><td><%= request.getAttribute("varType") == null ? "" : request.getAttribute("varType") %></td></tr>
<tr><td>varList</td><td><%= request.getAttribute("varList") == null ? "" : request.getAttribute("varList") %></td></tr>
<tr><td>stepStr</td><td><%= request.getAttribute("stepStr") == null ? "" : request.getAttribute("stepStr") %></td></tr>
<tr><td>webUrl</td><td><%= request.getAttribute("webUrl") == null ? "" : request.getAttribute("webUrl") %></td></tr>
<tr><td>adminUrl</td><td><%= request.getAttribute("adminUrl") == null ? "" : request.getAttribute("adminUrl") %></td></tr>
<tr><td>loginEmail</td><td><%= request.getAttribute("loginEmail") == null ? "" : request.getAttribute("loginEmail") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="addNewSite">
<p>st <input type="text" name="st"></p>
<p>tname <input type="text" name="tname"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
