<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DownloadStatus</title></head>
<body>
<h2>DownloadStatus</h2>
</body>
</html>
