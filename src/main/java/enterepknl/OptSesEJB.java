package enterepknl;

/** The options session bean: values of ts_option in a tenant's database. */
public interface OptSesEJB {

    void setService(String tenantID, String inIP, String inUser);

    String getOptVal(String tenantID, String optCod);

    void setOptCurVal(String tenantID, String optCod, String optVal);
}
