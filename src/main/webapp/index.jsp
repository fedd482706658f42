<%@ taglib uri="http://cj.com/check" prefix="cj" %>
<html>
<head>
<title>Order</title>
<script language="JavaScript">
function sameEmail(theForm)
{
    return theForm.email.value == theForm.email2.value;
}
</script>
</head>
<body>
<cj:form name="order">
<p>Name: <input type="text" name="fullName">
<cj:required name="fullName">
    Please enter your name, as in "Ann O'Neill"
</cj:required></p>
<p>E-mail: <input type="text" name="email">
<cj:required name="email" regExp="^[^@ ]+@[^@ ]+[.][a-z]+$">Please enter a valid e-mail address</cj:required></p>
<p>Postcode: <input type="text" name="postcode">
<cj:required name="postcode" minLength="4" maxLength="8"/></p>
<p>Quantity (1 to 99): <input type="text" name="quantity">
<cj:required name="quantity" integer="true" minValue="1" maxValue="99">Quantity must be a whole number from 1 to 99</cj:required></p>
<p>Amount: <input type="text" name="amount">
<cj:required name="amount" numeric="true">Amount must be a number</cj:required></p>
<p>Card number: <input type="text" name="card">
<cj:required name="card" creditCard="true">Please enter a valid card number</cj:required></p>
<p>Delivery date (DD/MM/YYYY): <input type="text" name="delivery">
<cj:required name="delivery" dateFormat="DD/MM/YYYY">Please enter the date as DD/MM/YYYY</cj:required></p>
<p>Country: <select name="country">
<option value="0">Choose...</option>
<option value="uk">United Kingdom</option>
<option value="fr">France</option>
</select>
<cj:required name="country" selectionNotEquals="'0'">Please choose a country</cj:required></p>
<p>Topics: <input type="checkbox" name="topics" value="news">News
<input type="checkbox" name="topics" value="offers">Offers
<cj:required name="topics" checked="true">Please choose at least one topic</cj:required></p>
<p>E-mail again: <input type="text" name="email2">
<cj:required name="email2" customFunction="sameEmail">The e-mail addresses differ</cj:required></p>
<p><input type="submit" value="Order"></p>
</cj:form>
</body>
</html>
