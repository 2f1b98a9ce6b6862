/* Stand-in for the platform's kd.bos.cache.DistributeCacheHAPolicy (not served by any registry): only the members this project calls. */
package kd.bos.cache;

/**
 * How a distributed cache region is kept: per tenant or shared, and whether the platform backs
 * it up in the database (recorded only; this stand-in keeps data in Redis alone).
 */
public class DistributeCacheHAPolicy {

    private boolean tenantable = true;
    private boolean dbBackup;

    public void setTenantable(boolean tenantable) {
        this.tenantable = tenantable;
    }

    public void setDbBackup(boolean dbBackup) {
        this.dbBackup = dbBackup;
    }
}
