package norterex;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

class NullCharFilter
implements VerifyListener {
    final CommitMessageEditor owner;

    NullCharFilter(CommitMessageEditor commitMessageEditor) {
        this.owner = commitMessageEditor;
    }

    @Override
    public void verifyText(VerifyEvent event) {
        event.text = StringUtils.removeChar(event.text, '\u0000');
    }
}
