<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>RepositoryExceptions</title></head>
<body>
<h2>RepositoryExceptions</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>exceptionList</td><td><table>
<tr><th>loginEmail</th><th>path</th><th>profileName</th></tr>
<% if (request.getAttribute("exceptionList") != null) for (Object ob : (java.util.Collection) request.getAttribute("exceptionList")) { com.velronia.syncrify.bean.RepositoryPathExceptionBean b = (com.velronia.syncrify.bean.RepositoryPathExceptionBean) ob; %>
<tr><td><%= b.getLoginEmail() %></td><td><%= b.getPath() %></td><td><%= b.getProfileName() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="repositoryExceptions">
<p>st <input type="text" name="st"></p>
<p>loginEmail <input type="text" name="loginEmail"></p>
<p>profileName <input type="text" name="profileName"></p>
<p>path <input type="text" name="path"></p>
<p>id <input type="text" name="id"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
