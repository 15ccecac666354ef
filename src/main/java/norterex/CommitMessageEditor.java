/*
 * Wraps an SWT StyledText as the commit message input, adding NUL-character filtering, optional
 * spell checking, word suggestions and auto-completion on top of the shared text-input base. The
 * constructor builds and decorates the widget, and every accessor hands out that same widget, so
 * all text reads and writes go straight to it. Word suggestions and spell checking both read the
 * package-visible wordsSupplier field, which stays null until setWordSets or setWordsSupplier is
 * called. When the settings forbid editing the message, the editor starts disabled.
 */
package norterex;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitMessageEditor
extends AbstractTextInput {
    private final CommitSettings settings;
    private final StyledText styledText;
    private final UndoHelper undoHelper;
    Supplier wordsSupplier;
    private AutoCompletePopup autoCompletePopup;

    public CommitMessageEditor(@Nullable String message, boolean withBorder, @NotNull Point minSize, @NotNull CommitSettings settings, @NotNull ProgressListener progress, @NotNull Composite parent) {
        super(message, parent);
        this.settings = settings;
        int style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
        if (withBorder) {
            style |= SWT.BORDER;
        }
        this.styledText = new CommitStyledText(this, parent, style);
        Styling.apply(this.styledText, false);
        // Every insertion, typed or pasted, passes through NullCharFilter, which strips NUL
        // characters before they reach the widget.
        this.styledText.addVerifyListener(new NullCharFilter(this));
        // The checker comes from a factory, so the spell-check preference is read only when the
        // factory is called; a null result from the preferences yields no checker.
        SpellCheckSupport.attach(() -> {
            SpellChecker checker = settings.getPreferences().supplySpellCheck();
            return checker != null ? new CommitSpellChecker(this, checker) : null;
        }, this.styledText, progress);
        WidgetSizing.setMinimumSize(this.styledText, minSize);
        this.undoHelper = new UndoHelper(this.styledText);
        installControl(this, this.styledText);
        this.setSeparatorChars(" \t\r\n");
        if (!this.settings.isMessageEditable()) {
            this.setEnabled(false, false);
        }
        this.finishInit();
    }

    @NotNull
    public StyledText getTextWidget() {
        return this.styledText;
    }

    @Override
    public void setText(@Nullable String text) {
        String oldText = this.styledText.getText();
        text = StringUtils.normalize(text);
        // crashed stays true unless both setText and the undo reset finish, so a failure logs the
        // new and the previous text in the finally block while the exception still propagates.
        boolean crashed = true;
        try {
            this.styledText.setText(text);
            this.undoHelper.reset();
            crashed = false;
        }
        finally {
            if (crashed) {
                Log log = LogFactory.getLogger("commitMessageEditor");
                log.error("Failed to set text: " + DebugFormat.format(text));
                log.error("Previous text: " + DebugFormat.format(oldText));
            }
        }
    }

    @Override
    @NotNull
    public Control getControl() {
        return this.styledText;
    }

    @Override
    protected String getText() {
        return this.styledText.getText();
    }

    @Override
    protected void addListeners() {
        this.styledText.addModifyListener(e -> this.fireModified());
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected void updateEnabledState() {
        boolean enabled = this.isEnabled();
        // The label is synced on every call, but the widget, its skin class and the popup are
        // touched only when the widget's enabled state actually changes.
        if (this.label != null) {
            this.label.setEnabled(enabled);
        }
        if (this.styledText.isEnabled() == enabled) {
            return;
        }
        this.styledText.setEnabled(enabled);
        this.styledText.setData("org.eclipse.swt.skin.class", enabled ? null : "disabled");
        if (this.autoCompletePopup != null) {
            this.autoCompletePopup.refresh();
        }
    }

    public void selectLine(int line) {
        if (line < 0 || line >= this.styledText.getLineCount()) {
            return;
        }
        String text = this.styledText.getLine(line);
        int offset = this.styledText.getOffsetAtLine(line);
        this.styledText.setSelection(offset + text.length());
    }

    public String getMessage() {
        return this.getText();
    }

    public void setWordSets(@NotNull Supplier wordSets) {
        this.setWordsSupplier(() ->  {
            // The supplied set becomes the primary words, paired with an empty secondary set.
            Set words = (Set)wordSets.get();
            return new WordSets(words, Collections.emptySet());
        });
    }

    public void setWordsSupplier(@NotNull Supplier wordsSupplier) {
        // Also read by CommitSpellChecker to drop suggestions matching known words, and by the
        // suggestion popup, which is attached only by the first call.
        Supplier previous = this.wordsSupplier;
        this.wordsSupplier = wordsSupplier;
        if (previous == null) {
            // The lambda reads the field on each call instead of capturing the supplier, so
            // suppliers installed by later calls are still seen by the single popup.
            CommitWordProvider provider = new CommitWordProvider(this, () -> this.wordsSupplier.get());
            SuggestionPopup popup = new SuggestionPopup(provider);
            popup.attach(this.styledText);
        }
    }

    public void attachAutoComplete(CompletionHandler commitHandler, Supplier projects) {
        this.autoCompletePopup = new AutoCompletePopup(this.styledText, commitHandler, this.settings, projects);
    }

    public boolean hasFocus() {
        return this.styledText.isFocusControl();
    }

    @Override
    @NotNull
    public Control getWidget() {
        return this.getTextWidget();
    }
}
