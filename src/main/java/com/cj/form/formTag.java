package com.cj.form;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Writes an HTML form around its body. The nested required tags fill onsubmit and footer; the
 * form is written in doEndTag, after they have all ended, and the footer script follows it.
 */
public class formTag extends BodyTagSupport
{
    private String name = null;
    private String onsubmit = null;
    private String footer = null;

    public void setName(String name)
    {
        this.name = name;
    }
    public String getName()
    {
        return name;
    }

    public void setOnsubmit(String v)
    {
        onsubmit = v;
    }
    public String getOnsubmit()
    {
        return onsubmit;
    }

    public void setFooter(String v)
    {
        footer = v;
    }
    public String getFooter()
    {
        return footer;
    }

    /**
     * A pooled handler keeps the checks of its last use, so they are dropped before the body runs.
     */
    public int doStartTag() throws JspException
    {
        onsubmit = null;
        footer = null;
        // Buffering lets the nested tags run and set onsubmit and footer before doEndTag writes
        // the opening tag.
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException
    {
        // The opening tag is built only here because onsubmit is known only once the body has
        // ended.
        StringBuffer sb = new StringBuffer("<form");
        if (name != null)
        {
            sb.append(" name=\"");
            sb.append(name);
            sb.append("\"");
        }
        if (onsubmit != null)
        {
            sb.append(" onsubmit=\"");
            sb.append(onsubmit);
            sb.append("\"");
        }
        sb.append(">");
        // An empty body may leave no body content, so the form is then written with nothing
        // inside.
        if (getBodyContent() != null)
            sb.append(getBodyContent().getString());
        sb.append("</form>\n");
        // The footer goes after the closing tag, so its script runs once the form exists.
        if (footer != null)
            sb.append(footer);
        try
        {
            pageContext.getOut().print(sb.toString());
        }
        catch (IOException e)
        {
            throw new JspException("form: " + e.getMessage());
        }
        return EVAL_PAGE;
    }

    public void release()
    {
        super.release();
        name = null;
        onsubmit = null;
        footer = null;
    }
}
