/*
 * Holds the type identifier strings for response data.
 */
package solvelor;

public interface IResponseDataBase {

    public static final String NUMERIC_DATA_UTI = "com.calratec.solvelor.numeric-data";
    public static final String TIFF_DATA_UTI = "public.tiff";
}
