<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Explore</title></head>
<body>
<h2>Explore</h2>
<table>
<tr><td>hideSideBar</td><td><%= request.getAttribute("hideSideBar") == null ? "" : request.getAttribute("hideSideBar") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>hideContextMenu</td><td><%= request.getAttribute("hideContextMenu") == null ? "" : request.getAttribute("hideContextMenu") %></td></tr>
<tr><td>FEDisabled</td><td><%= request.getAttribute("FEDisabled") == null ? "" : request.getAttribute("FEDisabled") %></td></tr>
</table>
<% if (request.getAttribute("showAjaxFileExplorer.css") != null) { %>
<div id="fileExplorer"></div>
<script type="text/javascript" src="ajaxfe/ajaxfe.nocache.js"></script>
<% } %>
</body>
</html>
