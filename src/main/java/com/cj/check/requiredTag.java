/*
 * Generates client-side JavaScript that validates one form field and merges it into the enclosing
 * formTag's onsubmit handler and footer script. doAfterBody takes the optional body as the alert
 * message. doEndTag checks the date format, builds the check with getCheck, then either starts a
 * new script holding a per-field function or splices the check into the footer before its last
 * "return true;". Credit-card and date helper functions are added to the footer only when it lacks
 * them and no page-scope flag records an earlier insertion. dropData clears the attributes after
 * each use.
 */
package com.cj.check;

import com.cj.form.formTag;

import java.util.Random;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class requiredTag extends BodyTagSupport implements CheckConst
{
    private static Random rand = new Random();
    private static Object SessionIdLock = new Object();

    /**
     * The name is pasted both as theForm.<name> and into the generated function name
     * <form>_<name>_req, so it has to read as a JavaScript identifier.
     */
    private String name = null;
    /**
     * Stays null until a non-blank body supplies it; doEndTag then falls back to a default message
     * naming the field.
     */
    private String msg = null;
    private String customFunction = null;
    private String regExp = null;
    private String selectionNotEquals = null;
    private String dateFormat = null;

    /**
     * Set by checkDateFormat to "-" or "/"; getFieldCheck uses it to find the two separator
     * positions in dateFormat.
     */
    private String delim;

    private boolean integerValue = false;
    private boolean numericValue = false;
    private boolean creditCard = false;
    private boolean checked = false;

    /**
     * Null means the attribute was not given. doEndTag defaults minLength to 1, while the other
     * three add a check only when set.
     */
    private Integer minLength     = null;
    private Integer maxLength     = null;
    private Integer minValue      = null;
    private Integer maxValue      = null;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setMinLength(int v)
    {
        minLength = new Integer(v);
    }
    public int getMinLength()
    {
        return minLength;
    }
    public void setMaxLength(int v)
    {
        maxLength = new Integer(v);
    }
    public int getMaxLength()
    {
        return maxLength;
    }
    public void setMinValue(int v)
    {
        minValue = new Integer(v);
    }
    public int getMinValue()
    {
        return minValue;
    }
    public void setMaxValue(int v)
    {
        maxValue = new Integer(v);
    }
    public int getMaxValue()
    {
        return maxValue;
    }
    public void setCustomFunction(String v)
    {
        customFunction = v;
    }
    public String getCustomFunction()
    {
        return customFunction;
    }

    public void setRegExp(String v)
    {
        regExp = v;
    }
   public String getRegExp()
    {
        return regExp;
    }

   public void setInteger(boolean v)
    {
        integerValue = v;
    }
   public boolean getInteger()
    {
        return integerValue;
    }

   public void setNumeric(boolean v)
    {
        numericValue = v;
    }
   public boolean getNumeric()
    {
        return numericValue;
    }

    public void setCreditCard(boolean v)
    {
        creditCard = v;
    }
   public boolean getCreditCard()
    {
        return creditCard;
    }

    public void setSelectionNotEquals(String v)
    {
        selectionNotEquals = v;
    }
   public String getSelectionNotEquals()
    {
        return selectionNotEquals;
    }

   public void setChecked(boolean v)
    {
        checked = v;
    }
   public boolean getChecked()
    {
        return checked;
    }

    public void setDateFormat(String v)
    {
        // Upper-casing lets a format such as "dd/mm/yyyy" pass the DD, MM and YYYY searches in
        // checkDateFormat and match the labels the generated validDate compares against.
        dateFormat = v.toUpperCase();
    }
    public String getDateFormat()
    {
        return dateFormat;
    }

    /**
     * A body that is not blank becomes the alert text, trimmed and escaped for the single-quoted
     * JavaScript strings it is pasted into; it is cleared so it is not written to the page.
     */
    public int doAfterBody() throws JspException
    {
        BodyContent bodyContent = getBodyContent();
        String bodyString = null;
        if (bodyContent != null)
        {
            bodyString = bodyContent.getString().trim();
        }
        if ((bodyString != null) && (bodyString.length() > 0))
        {
            msg = bodyString.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
        }

        if (bodyContent != null)
            bodyContent.clearBody();

        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {

        // The form tag holds the onsubmit value and footer this tag edits; without one there is
        // nowhere to put the script.
        formTag tag = (formTag)findAncestorWithClass(this, formTag.class);
        if (tag == null)
            throw new JspException("required: could not find ancestor formTag");
        // checkDateFormat returns "-" when no format is set, so null here only means a malformed
        // format; getFieldCheck reads delim.
        delim = checkDateFormat();
        if (delim==null)
            throw new JspException("required: invalid date format");

        // A minimum of 1 makes the generated length test reject an empty value; an explicit
        // minLength of 0 turns that test off.
        if (minLength == null) minLength = new Integer(1);
        if (msg == null) msg = "Field "+name+" is mandatory";
        String ret  = tag.getOnsubmit();
        String script = tag.getFooter();
        String formName = tag.getName();
        // A null onsubmit marks the first required tag in the form, which names the handler. For
        // example, form "f" and field "email" give onsubmit "return f_email_req(this);" and a
        // footer defining f_email_req(theForm). Later tags extend that same function.
        if (ret == null)
            {
                ret = "return ";
                if (formName!=null){
                    ret = ret + (formName + "_");
                }
                ret = ret + (name + "_req(this);");
                script =  "<script language=\"JavaScript\">\n"+
                          "function ";
                if (formName!=null){
                    script = script + (formName+"_");
                }
                script = script + (name + "_req(theForm) {\n") + (this.getCheck()) + ("}\n")+
                         "</script>\n";
            }
        else
        {
            // Every generated check ends with "return true;", so replacing the last one with the
            // next check chains the checks in tag order. Helpers are inserted right after the
            // opening script tag, so the last occurrence still belongs to the field function. A
            // footer without that text, or with it at position 0, is rejected.
            int pos = script.lastIndexOf("return true;");
            if (pos > 0)
            {
                script = script.substring(0,pos) + "\n" +
                         this.getCheck()+ script.substring(pos+12);
            }
            else
                throw new JspException("validation tag is corrupted");
        }
        // The footer test catches a helper already in this script, and the page-scope flag records
        // that an earlier tag on the same page already inserted it.
        if (creditCard && script.indexOf("function "+ VALID_CREDIT_CARD+"(") < 0)
        {
            if (pageContext.getAttribute(VALID_CREDIT_CARD, PageContext.PAGE_SCOPE) == null)
            {
                int posStart = script.indexOf("<script language=\"JavaScript\">");
                int l = "<script language=\"JavaScript\">".length();
                if (posStart < 0)
                    throw new JspException("validation tag is corrupted");
                // The opening script tag is rewritten in place as itself plus the helper, keeping
                // any text before it. At position 0 there is no prefix to keep.
                if (posStart == 0)
                {
                    script = "<script language=\"JavaScript\">\n"+this.getCreditCardFunction() +
                              "\n" + script.substring(l);
                }
                else
                {
                    script = script.substring(0,posStart) + "\n<script language=\"JavaScript\">\n" +
                        this.getCreditCardFunction() + "\n" + script.substring(posStart+l);
                }
                pageContext.setAttribute(VALID_CREDIT_CARD, "yes", PageContext.PAGE_SCOPE);
            }
        }
        // This uses the same insertion as the credit-card helper. The inserted text also defines
        // isValidDate, which validDate calls.
        if ((dateFormat != null) && script.indexOf("function validDate(") < 0)
        {
            if (pageContext.getAttribute(VALID_DATE_FUNCTION, PageContext.PAGE_SCOPE) == null)
            {
                int posStart = script.indexOf("<script language=\"JavaScript\">");
                int l = "<script language=\"JavaScript\">".length();
                if (posStart < 0)
                    throw new JspException("validation tag is corrupted");
                if (posStart == 0)
                {
                    script = "<script language=\"JavaScript\">\n"+ this.getValidDateFunction() +
                        "\n" + script.substring(l);
                }
                else
                {
                    script = script.substring(0,posStart) + "\n<script language=\"JavaScript\">\n" +
                        this.getValidDateFunction() + "\n" + script.substring(posStart+l);
                }
                pageContext.setAttribute(VALID_DATE_FUNCTION, "yes", PageContext.PAGE_SCOPE);
            }
        }
        // Writing both values back lets the next required tag in this form see a non-null onsubmit
        // and extend this footer.
        tag.setOnsubmit(ret);
        tag.setFooter(script);
        // The attributes are reset so a reused tag instance does not carry this field's settings
        // into its next use.
        dropData();
        return EVAL_PAGE;
    }

    public void release()
    {
        dropData();
    }

    private void dropData()
    {
        minLength = null;
        maxLength = null;
        minValue = null;
        maxValue = null;
        selectionNotEquals = null;
        integerValue = false;
        numericValue = false;
        creditCard = false;
        checked = false;
        name = null;
        msg = null;
        customFunction = null;
        regExp = null;
        dateFormat = null;
    }

    /**
     * Only one kind of check applies, in this priority: customFunction, selectionNotEquals,
     * checked, then the field checks of getFieldCheck.
     */
    private String getCheck()
    {
        // customFunction names a page-defined JavaScript function that receives the form and
        // returns false to block submission; no field value is read here.
        if (customFunction != null)
        {
            StringBuffer sb = new StringBuffer("if (!");
            sb.append(customFunction);
            sb.append("(theForm))\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
            sb.append("return true;\n");
            return sb.toString();
        }
        else
        if (selectionNotEquals != null)
        {
            // selectionNotEquals is pasted as a raw JavaScript expression, so a string value needs
            // its own quotes. Submission fails when the selected option's value equals it.
            StringBuffer sb = new StringBuffer("if (");
            sb.append(selectionNotEquals);
            sb.append("==");
            sb.append("theForm.");
            sb.append(name);
            sb.append(".options[theForm.");
            sb.append(name);
            sb.append(".selectedIndex].value)\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
            sb.append("return true;\n");
            return sb.toString();
        }
        else
        if (checked)
        {
            // A single checkbox or radio button has no length, so it is tested directly. A group
            // is counted entry by entry, and none checked fails.
            StringBuffer sb = new StringBuffer("count=0;");
            sb.append("if (!theForm.");
            sb.append(name);
            sb.append(".length){");
                sb.append("if (theForm.");
                sb.append(name);
                sb.append(".checked) count=1;}");
            sb.append("else {");
                sb.append("for (i=0; i<theForm.");
                sb.append(name);
                sb.append(".length; i++)\n");
                sb.append("{\n");
                sb.append(" if (theForm.");
                sb.append(name);
                sb.append("[i].checked) count++;\n");
                sb.append("}}\n");
            sb.append("if (count==0)\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
            sb.append("return true;\n");
            return sb.toString();
        }
        return getFieldCheck();
    }

    private String getFieldCheck()
    {
        // The checks run in a fixed order, and the first failure alerts and returns false: field
        // lookup, regExp, minimum length, credit card, date, maximum length, then the numeric
        // tests.
        StringBuffer sb = new StringBuffer("");
        sb.append("if (!theForm.");
        sb.append(name);
        sb.append(")\n");
        sb.append("{ alert('Could not get field ");
        sb.append(name);
        sb.append("'); return false;}\n");
        sb.append("s=theForm.");
        sb.append(name);
        sb.append(".value;");
        if (regExp != null)
        {
            sb.append("re=new RegExp(\"");
            sb.append(this.regExp);
            sb.append("\");\n");
            sb.append("if (!re.test(s))\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        sb.append("if (s.length<"+minLength.intValue());
        sb.append(")\n");
        sb.append("{ alert('");
        sb.append(msg);
        sb.append("'); return false;}\n");
        if (creditCard)
        {
            sb.append("if (!"+VALID_CREDIT_CARD+"(s))\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        if (dateFormat != null)
        {
            // For "DD/MM/YYYY" the delimiter indexes are 2 and 5, so the call becomes
            // validDate(s,'DD/MM/YYYY',2,5).
            sb.append("if (!validDate(s,'"+dateFormat+"',");
            int ndx = dateFormat.indexOf(this.delim);
            sb.append(ndx+",");
            ndx = dateFormat.indexOf(this.delim,ndx+1);
            sb.append(ndx+"))\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        if (maxLength != null)
        {
            sb.append("if (s.length>"+maxLength.intValue());
            sb.append(")\n");
            sb.append("{ alert('");

            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        if (numericValue)
        {
            sb.append("if (isNaN(s))\n");
            sb.append("{ alert('");
            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        // At most one isNaN test is emitted. integerValue adds one only without numericValue,
        // minValue only without either, and maxValue only without all three.
        if (integerValue)
        {
            if (!numericValue)
            {
                sb.append("if (isNaN(s))\n");
                sb.append("{ alert('");

                sb.append(msg);
                sb.append("'); return false;}\n");
            }
            // Loose comparison makes "12" equal to 12 and pass, while "1.5" becomes 1 after
            // parseInt and fails.
            sb.append("if (s!=parseInt(s))\n");
            sb.append("{ alert('");

            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        if (minValue != null)
        {
            if (!numericValue && !integerValue)
            {
                sb.append("if (isNaN(s))\n");
                sb.append("{ alert('");
                sb.append(msg);
                sb.append("'); return false;}\n");
            }
            // The string s is converted to a number for the comparison; the isNaN test emitted
            // earlier ensures it is numeric.
            sb.append("if (s<"+minValue.intValue());
            sb.append(")\n");
            sb.append("{ alert('");

            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        if (maxValue != null)
        {
            if (!numericValue && !integerValue && minValue == null) {
                sb.append("if (isNaN(s))\n");
                sb.append("{ alert('");
                sb.append(msg);
                sb.append("'); return false;}\n");
            }
            sb.append("if (s>"+maxValue.intValue());
            sb.append(")\n");
            sb.append("{ alert('");

            sb.append(msg);
            sb.append("'); return false;}\n");
        }
        sb.append("return true;\n");
        return sb.toString();
    }

    private String getCreditCardFunction()
    {
        StringBuffer sb = new StringBuffer("");
        sb.append("function validCreditCardNumber(v)\n");
        sb.append("{\n");
          // This is the Luhn checksum over a digits-only string. oddoeven makes doubling start at
          // the second digit from the right. For example, 79927398713 has 11 digits, so oddoeven
          // is 1 and the digits at odd indexes are doubled; the sum is 70, which passes.
          sb.append("no_digit=v.length;\n");
          sb.append("oddoeven=no_digit & 1;\n");
          sb.append("sum=0; count=0;\n");
          sb.append("if (no_digit==0) return false;\n");
          sb.append("for (count=0; count<no_digit; count++)\n");
          sb.append("{\n");
           sb.append("if ((v.substring(count,count+1)<\"0\") || (v.substring(count,count+1)>\"9\"))\n");
           sb.append("return false;\n");
          sb.append("}\n");
          sb.append("for (count=0; count<no_digit; count++)\n");
          sb.append("{\n");
           sb.append("var digit=parseInt(v.charAt(count));\n");
           sb.append("if (!((count & 1)^oddoeven))\n");
           sb.append("{ ");
            sb.append("digit*=2;\n");
            sb.append("if (digit>9) digit-=9;");
            sb.append("}\n");
           sb.append("sum+=digit;\n");
          sb.append("}\n");
          // An all-zero number sums to 0, which would otherwise pass the modulo test.
          sb.append("if (sum==0) return false;\n");
          sb.append("if (sum%10==0) return true;\n");
          sb.append("return false;\n");
        sb.append("}\n");
        return sb.toString();
    }

    private String getValidDateFunction()
    {
        StringBuffer sb = new StringBuffer("");
        sb.append("function validDate(sDate, sFormat, ind1, ind2)\n");
        sb.append("{\n");
           // The date must match the format's length and both delimiters. Each of the three parts
           // is then assigned to day, month or year by the format label in that position. For
           // example, "31/12/2020" with "DD/MM/YYYY",2,5 gives day 31, month 12 and year 2020.
           sb.append("if (sDate.length!=sFormat.length) return false;\n");
           sb.append("delim1=sFormat.substring(ind1,ind1+1);\n");
           sb.append("if (delim1!=sDate.substring(ind1,ind1+1)) return false;\n");
           sb.append("delim1=sFormat.substring(ind2,ind2+1);\n");
           sb.append("if (delim1!=sDate.substring(ind2,ind2+1)) return false;\n");
           sb.append("a=sFormat.substring(0,ind1);\n");
           sb.append("a1=sDate.substring(0,ind1);\n");
           sb.append("b=sFormat.substring(ind1+1,ind2);\n");
           sb.append("b1=sDate.substring(ind1+1,ind2);\n");
           sb.append("c=sFormat.substring(ind2+1);\n");
           sb.append("c1=sDate.substring(ind2+1);\n");
           sb.append("if (isNaN(a1)) return false;\n");
           sb.append("if (isNaN(b1)) return false;\n");
           sb.append("if (isNaN(c1)) return false;\n");

           sb.append("day=a1; month=b1; year=c1;\n");
           sb.append("if (a=='MM') month=a1;\n");
           sb.append("else\n");
           sb.append("if (a=='YYYY') year=a1;\n");
           sb.append("else           day=a1;\n");

           sb.append("if (b=='DD') day=b1;\n");
           sb.append("else\n");
           sb.append("if (b=='YYYY') year=b1;\n");
           sb.append("else          month=b1;\n");

           sb.append("if (c=='DD') day=c1;\n");
           sb.append("else\n");
           sb.append("if (c=='MM') month=c1;\n");
           sb.append("else         year=c1;\n");

           sb.append("return isValidDate(day, month, year);\n");

        sb.append("}\n");

        sb.append("function isValidDate(day, month, year)\n");
        sb.append("{\n");
           // A day up to 31 is allowed, except 31 in April, June, September and November. February
           // allows 29 only in a leap year: divisible by 4, and not by 100 unless by 400.
           sb.append("if (year<=0) return false;\n");
           sb.append("if (month < 1 || month > 12) return false;\n");
           sb.append("if (day < 1 || day > 31) return false;\n");
           sb.append("if ((month == 4 || month == 6 || month == 9 || month == 11) &&\n");
           sb.append("(day == 31)) return false;\n");
           sb.append("if (month == 2) {\n");
               sb.append("var leap = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0));\n");
               sb.append("if (day>29 || (day == 29 && !leap)) return false;\n");
           sb.append("}\n");
           sb.append("return true;\n");
         sb.append("}\n");

        return sb.toString();
    }

    private String getUniqueId()
    {
        synchronized (SessionIdLock)
        {
            String id = String.valueOf(System.currentTimeMillis());
            for (int i =1; i <=HOW_LONG; i++)
            {
                id += ((int)(1 + HOW_LONG*rand.nextDouble()));
            }
            return id;
        }
    }
    private String checkDateFormat()
    {
        if (dateFormat == null)
            return "-";
        // A valid format has length 10, all three labels, and two delimiters of one kind, the
        // first not at index 0. The gap between the delimiters is 3 for a two-letter middle part
        // and 5 for YYYY.
        if (dateFormat.length() != 10) return null;
        if (dateFormat.indexOf("DD") < 0) return null;
        if (dateFormat.indexOf("YYYY") < 0) return null;
        if (dateFormat.indexOf("MM") < 0) return null;
        String delim = "-";
        // Without a usable "-" the check falls back to "/". For "DD/MM/YYYY" the delimiters are at
        // 2 and 5, a gap of 3, so "/" is returned; "DD-YYYY-MM" gives 2 and 7, a gap of 5.
        int ndx = this.dateFormat.indexOf(delim);
        if (ndx <= 0)
        {
            delim = "/";
            ndx = this.dateFormat.indexOf(delim);
            if (ndx <= 0)
                return null;
        }
        int ndx1 = this.dateFormat.indexOf(delim, ndx+1);
        if (ndx1 <= 0) return null;
        if ((ndx1-ndx != 3) && (ndx1 - ndx != 5)) return null;
        return delim;
    }
}
