<%@ taglib uri="http://cj.com/check" prefix="cj" %>
<cj:form name="f"><input type="text" name="day"><cj:required name="day">
</cj:required></cj:form>
