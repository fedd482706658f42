package com.cj.check;

public interface CheckConst 
{
    /**
     * getUniqueId uses this as a digit count.
     */
    public static final int HOW_LONG = 6;

    public static final String VALID_DATE_FUNCTION = "validDateFunction";
    public static final String VALID_CREDIT_CARD = "validCreditCardNumber";
}
