<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DiskIOTest</title></head>
<body>
<h2>DiskIOTest</h2>
<table>
<tr><td>repositoryPath</td><td><%= request.getAttribute("repositoryPath") == null ? "" : request.getAttribute("repositoryPath") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>bestSpeed</td><td><%= request.getAttribute("bestSpeed") == null ? "" : request.getAttribute("bestSpeed") %></td></tr>
<tr><td>avgSpeed</td><td><%= request.getAttribute("avgSpeed") == null ? "" : request.getAttribute("avgSpeed") %></td></tr>
<tr><td>totalSize</td><td><%= request.getAttribute("totalSize") == null ? "" : request.getAttribute("totalSize") %></td></tr>
<tr><td>worstSpeed</td><td><%= request.getAttribute("worstSpeed") == null ? "" : request.getAttribute("worstSpeed") %></td></tr>
<tr><td>totalFailed</td><td><%= request.getAttribute("totalFailed") == null ? "" : request.getAttribute("totalFailed") %></td></tr>
<tr><td>totalFiles</td><td><%= request.getAttribute("totalFiles") == null ? "" : request.getAttribute("totalFiles") %></td></tr>
<tr><td>totalThread</td><td><%= request.getAttribute("totalThread") == null ? "" : request.getAttribute("totalThread") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="diskTest">
<p>st <input type="text" name="st"></p>
<p>repositoryPath <input type="text" name="repositoryPath"></p>
<p>sessionCount <input type="text" name="sessionCount"></p>
<p>threadsPerSession <input type="text" name="threadsPerSession"></p>
<p>maxFileSizeInMB <input type="text" name="maxFileSizeInMB"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
