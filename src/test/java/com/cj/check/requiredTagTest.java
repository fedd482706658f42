/*
 * Starts an embedded Tomcat serving src/main/webapp with src/test/webapp layered over it, fetches
 * index.jsp once, and keeps the form's onsubmit text and all its JavaScript blocks. Each test then
 * builds one script: the valid form and an alert stub, the page scripts, one change, and a call of
 * the onsubmit body. That script runs in Rhino, and the result joins onsubmit's return value with
 * the alerts in order, so one assertion checks both whether submission was blocked and which
 * message was shown. Other tests fetch further pages and check their HTML or error status.
 */
package com.cj.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;

/**
 * Renders src/main/webapp/index.jsp in an embedded Tomcat and runs its script in Rhino against a
 * plain object standing for the form. Every field of that form starts valid; a test breaks one.
 */
public class requiredTagTest
{
    /**
     * alert is replaced so messages are recorded rather than shown; a select is modelled by
     * selectedIndex plus options, a checkbox group by an array of objects with checked.
     */
    private static final String VALID_FORM =
        "var alerts = [];\n" +
        "function alert(m) { alerts.push(m); }\n" +
        "var form = {\n" +
        "  fullName: {value: 'Ann Smith'},\n" +
        "  email: {value: 'ann@example.com'},\n" +
        "  postcode: {value: 'AB1 2CD'},\n" +
        "  quantity: {value: '3'},\n" +
        "  amount: {value: '12.50'},\n" +
        "  card: {value: '4111111111111111'},\n" +
        "  delivery: {value: '29/02/2024'},\n" +
        "  country: {selectedIndex: 1, options: [{value: '0'}, {value: 'uk'}, {value: 'fr'}]},\n" +
        "  topics: [{checked: false}, {checked: true}],\n" +
        "  email2: {value: 'ann@example.com'}\n" +
        "};\n";

    /**
     * Shared by two tests because the name check is expected to fail before any other.
     */
    private static final String NAME_MESSAGE = "false|Please enter your name, as in \"Ann O'Neill\"";

    private static Tomcat tomcat;
    /**
     * The first rendering, compared later to prove a second request gives identical output.
     */
    private static String page;
    private static String onsubmit;
    /**
     * Filled once in startContainer by concatenating every script block in page order.
     */
    private static StringBuffer pageScript = new StringBuffer();

    @BeforeClass
    public static void startContainer() throws Exception
    {
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        // Port 0 lets the system pick a free port; get reads the real one from the connector.
        tomcat.setPort(0);
        // Creates the default connector, without which the server would accept no HTTP requests.
        tomcat.getConnector();
        Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        WebResourceRoot resources = new StandardRoot(ctx);
        // Pre-resources take precedence, so test-only pages such as blank.jsp and outside.jsp are
        // served at the root beside the main webapp.
        resources.addPreResources(new DirResourceSet(resources, "/",
                new File("src/test/webapp").getAbsolutePath(), "/"));
        ctx.setResources(resources);
        tomcat.start();
        page = get("/index.jsp", 200);
        // The pattern requires name before onsubmit, the order formTag.doEndTag writes them in.
        Matcher form = Pattern.compile("<form name=\"order\" onsubmit=\"([^\"]*)\">").matcher(page);
        assertTrue("form with onsubmit in " + page, form.find());
        onsubmit = form.group(1);
        // (?s) lets the match span lines, and the lazy group stops at the first closing tag so
        // each block is taken separately.
        Matcher script = Pattern.compile("(?s)<script language=\"JavaScript\">(.*?)</script>").matcher(page);
        while (script.find())
            pageScript.append(script.group(1));
    }

    @AfterClass
    public static void stopContainer() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get(String path, int status) throws Exception
    {
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        assertEquals(status, conn.getResponseCode());
        // Error statuses make getInputStream throw, so their body is read from the error stream.
        InputStream in = (status == 200 ? conn.getInputStream() : conn.getErrorStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Runs the page's scripts, applies change to the valid form and submits it; gives what
     * onsubmit returned followed by each alert, e.g. "false|Please choose a country".
     */
    private static String submit(String change)
    {
        StringBuffer js = new StringBuffer(VALID_FORM);
        js.append(pageScript);
        js.append(change);
        // The attribute text becomes a function body called with form as this; it sits in a
        // single-quoted literal, so it must hold no unescaped single quote.
        js.append("\nvar ok = new Function('" + onsubmit + "').call(form);\n");
        // E.g. a pass with no alerts gives "true"; a blocked submit with one alert gives
        // "false|message".
        js.append("[ok].concat(alerts).join('|');\n");
        // Rhino binds its context to the thread, so every enter needs the exit in finally.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try
        {
            Scriptable scope = cx.initStandardObjects();
            return String.valueOf(cx.evaluateString(scope, js.toString(), "index.jsp", 1, null));
        }
        finally
        {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void requiredField() throws Exception
    {
        assertEquals("true", submit(""));
        assertEquals(NAME_MESSAGE, submit("form.fullName.value = '';"));
        assertEquals("false|Field postcode is mandatory", submit("form.postcode.value = '';"));
        // Checked in the served HTML rather than run: the default message for a field named day.
        assertTrue(get("/blank.jsp", 200).contains("{ alert('Field day is mandatory'); return false;}"));
    }

    @Test
    public void regExp()
    {
        assertEquals("false|Please enter a valid e-mail address", submit("form.email.value = 'ann@example';"));
    }

    @Test
    public void minAndMaxLength()
    {
        // Three characters fail, four and eight pass, nine fail, so the allowed length is 4 to 8,
        // reusing the mandatory message.
        assertEquals("false|Field postcode is mandatory", submit("form.postcode.value = 'AB1';"));
        assertEquals("true", submit("form.postcode.value = 'AB12';"));
        assertEquals("true", submit("form.postcode.value = 'AB12 3CD';"));
        assertEquals("false|Field postcode is mandatory", submit("form.postcode.value = 'AB12 3CDE';"));
    }

    @Test
    public void numericAndIntegerInRange()
    {
        assertEquals("false|Amount must be a number", submit("form.amount.value = '12,50';"));
        String msg = "false|Quantity must be a whole number from 1 to 99";
        assertEquals(msg, submit("form.quantity.value = 'three';"));
        assertEquals(msg, submit("form.quantity.value = '1.5';"));
        // 0 and 100 fail while 99 passes, so both ends of 1 to 99 are inclusive.
        assertEquals(msg, submit("form.quantity.value = '0';"));
        assertEquals(msg, submit("form.quantity.value = '100';"));
        assertEquals("true", submit("form.quantity.value = '99';"));
    }

    @Test
    public void creditCard()
    {
        String msg = "false|Please enter a valid card number";
        // Luhn sum from the right: 3+2+7+7+9+6+7+4+9+9+7 = 70, a multiple of 10, so it passes;
        // changing one digit of the valid number breaks the sum, and hyphens are refused outright.
        assertEquals("true", submit("form.card.value = '79927398713';"));
        assertEquals(msg, submit("form.card.value = '4111111111111121';"));
        assertEquals(msg, submit("form.card.value = '4111-1111-1111-1111';"));
    }

    @Test
    public void dateFormat()
    {
        String msg = "false|Please enter the date as DD/MM/YYYY";
        // 2023 is not a leap year, whereas the valid form's 29/02/2024 passes; dashes and a
        // one-digit day also fail.
        assertEquals(msg, submit("form.delivery.value = '29/02/2023';"));
        assertEquals(msg, submit("form.delivery.value = '28-02-2023';"));
        assertEquals(msg, submit("form.delivery.value = '1/02/2023';"));
    }

    @Test
    public void selectionNotEquals()
    {
        // Selecting the first option, whose value is '0', counts as no choice.
        assertEquals("false|Please choose a country", submit("form.country.selectedIndex = 0;"));
    }

    @Test
    public void checkedGroup()
    {
        assertEquals("false|Please choose at least one topic", submit("form.topics[1].checked = false;"));
    }

    @Test
    public void customFunction()
    {
        assertEquals("false|The e-mail addresses differ", submit("form.email2.value = 'ann@example.org';"));
    }

    @Test
    public void firstFailingCheckStopsTheRest()
    {
        // Every field is emptied, yet only the name alert appears, so the handler returns at its
        // first failure.
        assertEquals(NAME_MESSAGE,
                submit("for (var f in form) form[f].value = ''; form.topics = [];"));
    }

    @Test
    public void pooledHandlersGiveTheSamePageTwice() throws Exception
    {
        // The second request reuses pooled tag handlers; formTag.doStartTag clears onsubmit and
        // footer so earlier checks do not leak in.
        assertEquals(page, get("/index.jsp", 200));
    }

    @Test
    public void misuseFailsThePage() throws Exception
    {
        // A required tag outside a form, or with a bad date pattern, must fail the whole page with
        // status 500.
        assertTrue(get("/outside.jsp", 500).contains("required: could not find ancestor formTag"));
        assertTrue(get("/baddate.jsp", 500).contains("required: invalid date format"));
    }
}
