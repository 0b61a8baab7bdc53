<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DownloadUpdates</title></head>
<body>
<h2>DownloadUpdates</h2>
</body>
</html>
