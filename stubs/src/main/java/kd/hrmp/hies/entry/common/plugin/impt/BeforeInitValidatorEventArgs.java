/* Stand-in for the host platform: the event in which plugins set their validators; every one set is kept. */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {

    private final List<AbstractEntryValidateHandler> validators = new ArrayList<>();

    public void setValidator(EntryValidatorEnum kind, AbstractEntryValidateHandler validator) {
        validators.add(validator);
    }

    public List<AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
