<%@ taglib uri="http://cj.com/check" prefix="cj" %>
<input type="text" name="email"><cj:required name="email"/>
