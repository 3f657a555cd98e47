package com.cysavio.androidnfchelper;

public class PrimumHCE
{
    /**
     * Internal default value for the given card serial number
     */
    private static final byte DEFAULT_SN [] = new byte [] {0x04, 0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0x8F};
    /**
     * 7 bytes. Both setCardSN overloads require exactly this length.
     */
    private static final int  SN_LENGTH     = DEFAULT_SN.length;

    /**
     * Buffer that holds the current serial number for Host Card Emulation
     */
    private static byte[] mCardSN           = new byte [SN_LENGTH];

    //-----------------------------------------------------------------------------
    //
    //      CONSTANT CODE REGION
    //      ------------------------
    //-----------------------------------------------------------------------------
    /**
     * The serial number that you would like to assign was set successfully
     */
    public static final int CARD_ERROR_SUCCESS                  = 0;

    /**
     * The byte array length has to be 7 bytes long
     */
    public static final int CARD_ERROR_INVALID_SN_SIZE          = 1;

    /**
     * The serial number does not start with 0x04
     */
    public static final int CARD_ERROR_INVALID_SERIAL_NUMBER    = 2;

    static
    {
        System.arraycopy (DEFAULT_SN, 0, mCardSN, 0, SN_LENGTH);
    }

    /**
     * This method sets the new serial number that you would like to assign to the card.
     *
     * @param newSN new serial number that you would like to assign
     *
     * @return one of the CARD_ERROR_* codes
     */
    public static int setCardSN (byte[] newSN)
    {
        // A null newSN throws a NullPointerException here.
        if (newSN.length != SN_LENGTH)
        {
            return CARD_ERROR_INVALID_SN_SIZE;
        }

        if (newSN [0] != 0x04)
        {
            return CARD_ERROR_INVALID_SERIAL_NUMBER;
        }

        // A copy is made, so later changes to the caller's array do not affect the card serial
        // number.
        System.arraycopy (newSN, 0, mCardSN, 0, newSN.length);

        return CARD_ERROR_SUCCESS;
    }

    /**
     * This method sets the new serial number that you would like to assign to the card.
     *
     * @param newSN new serial number in HEX, last byte first (so it has to end with "04")
     *
     * @return one of the CARD_ERROR_* codes
     */
    public static int setCardSN (String newSN)
    {
        // The string is the reverse-byte form made by getCardSNHexString, so its last pair is byte
        // 0. That is why it has to end with "04". For example, "8F050403020104" gives the default
        // serial number.
        byte newHexArray []     = new byte[newSN.length() / 2];
        String substring        = null;

        if (newHexArray.length != SN_LENGTH)
        {
            return CARD_ERROR_INVALID_SN_SIZE;
        }

        if (!newSN.endsWith("04"))
        {
            return CARD_ERROR_INVALID_SERIAL_NUMBER;
        }

        for (int idx = 0, i; idx < newHexArray.length; idx++)
        {
            i = (idx * 2);
            substring = newSN.substring(i, i + 2);

            try
            {
                // Pair idx fills byte length-1-idx, which reverses the order. A non-hex pair
                // returns CARD_ERROR_INVALID_SERIAL_NUMBER without changing mCardSN.
                newHexArray[newHexArray.length - idx - 1] = (byte) (Integer.parseInt(substring, 16));
            }
            catch (Exception exception)
            {
                return CARD_ERROR_INVALID_SERIAL_NUMBER;
            }
        }

        return setCardSN (newHexArray);
    }

    public static byte [] getCardSNBytes ()
    {
        // Returns the live buffer, not a copy, so a change by the caller changes the serial number
        // used by the service.
        return mCardSN;
    }

    public static String getCardSNHexString ()
    {
        String hexString = "";
        int idx;

        for (idx = SN_LENGTH - 1; idx >= 0; idx--)
        {
            hexString += String.format("%02X", mCardSN[idx]);
        }

        return hexString;
    }
}
