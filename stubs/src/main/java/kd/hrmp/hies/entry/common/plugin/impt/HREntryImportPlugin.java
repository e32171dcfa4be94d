/* Stand-in for the host platform: a plugin of the entry import; each hook is optional. */
package kd.hrmp.hies.entry.common.plugin.impt;

public interface HREntryImportPlugin {

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs e) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs e) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs e) {
    }

    default void afterBackFillData(AfterBackFillDataEventArgs e) {
    }
}
