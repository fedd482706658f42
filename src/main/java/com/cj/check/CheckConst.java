package com.cj.check;

public interface CheckConst 
{
    /**
     * doEndTag returns this, where 6 equals Tag.EVAL_PAGE; getUniqueId also uses it as a digit
     * count.
     */
    public static final int HOW_LONG = 6;

    public static final String VALID_DATE_FUNCTION = "validDateFunction";
    public static final String VALID_CREDIT_CARD = "validCreditCardNumber";
}
