<%@ taglib uri="http://cj.com/check" prefix="cj" %>
<cj:form name="f"><input type="text" name="day"><cj:required name="day" dateFormat="DD.MM.YYYY"/></cj:form>
