package enterepknl;

/** Home of the options session bean, bound as OptSesEJB. */
public interface OptSesEJBHome {

    OptSesEJB create();
}
