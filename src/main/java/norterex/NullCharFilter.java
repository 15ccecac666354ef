package norterex;

import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;

class NullCharFilter
implements TextChangeListener {
    final CommitMessageEditor owner;

    NullCharFilter(CommitMessageEditor commitMessageEditor) {
        this.owner = commitMessageEditor;
    }

    @Override
    public void textChanging(TextChangingEvent event) {
        event.newText = StringUtils.replaceChar(event.newText, '\u0000');
    }

    @Override
    public void textSet(TextChangedEvent event) {
    }

    @Override
    public void textChanged(TextChangedEvent event) {
    }
}
