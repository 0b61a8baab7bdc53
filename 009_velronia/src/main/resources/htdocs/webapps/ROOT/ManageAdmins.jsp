<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ManageAdmins</title></head>
<body>
<h2>ManageAdmins</h2>
<table>
<tr><td>userBeans</td><td><table>
<tr><th>userId</th><th>ipRestrictions</th></tr>
<% if (request.getAttribute("userBeans") != null) for (Object ob : (java.util.Collection) request.getAttribute("userBeans")) { com.velronia.syncrify.bean.AdminUserBean b = (com.velronia.syncrify.bean.AdminUserBean) ob; %>
<tr><td><%= b.getUserId() %></td><td><%= b.getIpRestrictions() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>errorMsg</td><td><%= request.getAttribute("errorMsg") == null ? "" : request.getAttribute("errorMsg") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="manageAdmins">
<p>st <input type="text" name="st"></p>
<p>uid <input type="text" name="uid"></p>
<p>pwd <input type="password" name="pwd"></p>
<p>ip <input type="text" name="ip"></p>
<p>v_I_ <input type="text" name="v_I_"></p>
<p>v_P_ <input type="text" name="v_P_"></p>
<p>v_D_ <input type="text" name="v_D_"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
