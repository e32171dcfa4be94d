/* Stand-in for the host platform: a plugin of the template export. */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
