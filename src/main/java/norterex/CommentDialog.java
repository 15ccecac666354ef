/*
 * Builds and opens a non-modal SWT comment window. The constructor lays out an optional target
 * combo, the text area and OK and Cancel, then opens the shell; callers then set text and either a
 * handler or a confirmed action. With a handler, OK and Cancel only notify it and leave closing to
 * it; without one, both close the window, and OK then runs the confirmed action.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window to write a comment (for one of several targets, if there are) or to confirm an action;
 * it opens at once and leaves the caller running. OK hands the text to the handler, or runs the
 * confirmed action; Cancel and closing the window hand it back too.
 */
public final class CommentDialog {
    private final Shell shell;
    private final List targets;
    private final Combo targetCombo;
    private final Text text;
    private CommentDialogHandler handler;
    /**
     * Run by OK only when no handler is set.
     */
    Runnable confirmed;

    CommentDialog(@NotNull String title, @NotNull List targets, @Nullable String font, boolean editable) {
        this.targets = targets;
        shell = new Shell(Display.getDefault(), SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(title);
        shell.setLayout(new GridLayout(2, true));
        targetCombo = new Combo(shell, SWT.READ_ONLY);
        GridData comboData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        // The combo is left out of the layout and hidden unless there are at least two targets to
        // choose from.
        comboData.exclude = targets.size() < 2;
        targetCombo.setLayoutData(comboData);
        targetCombo.setVisible(!comboData.exclude);
        for (Object target : targets) {
            targetCombo.add(target.toString());
        }
        targetCombo.select(0);
        // When editable is false the text area is read-only.
        text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | (editable ? 0 : SWT.READ_ONLY));
        GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        textData.widthHint = 400;
        textData.heightHint = 120;
        text.setLayoutData(textData);
        // The font string is parsed by FontData, and the font is disposed with the shell.
        if (font != null) {
            Font editorFont = new Font(shell.getDisplay(), new FontData(font));
            text.setFont(editorFont);
            shell.addListener(SWT.Dispose, e -> editorFont.dispose());
        }
        addButton("OK", this::ok);
        addButton("Cancel", this::cancel);
        // Closing is vetoed and routed to cancel, so a handler decides whether the window goes
        // away.
        shell.addListener(SWT.Close, e -> {
            e.doit = false;
            cancel();
        });
        shell.pack();
        // open returns at once; no event loop runs here.
        shell.open();
    }

    /**
     * Both factories build an editable dialog; only the title differs.
     */
    @NotNull
    public static CommentDialog createEditDialog(@NotNull List targets, @NotNull String providerName, @Nullable String font,
                                                 @NotNull ProgressListener monitor) {
        return new CommentDialog("Edit " + providerName + " Comment", targets, font, true);
    }

    @NotNull
    public static CommentDialog createReplyDialog(@NotNull List targets, @Nullable String font, @NotNull ProgressListener monitor) {
        return new CommentDialog("Reply to Comment", targets, font, true);
    }

    public void setText(@Nullable String text) {
        this.text.setText(text != null ? text : "");
    }

    @NotNull
    public String getText() {
        return text.getText();
    }

    /**
     * The chosen target, if there are any.
     */
    @Nullable
    public Object getTarget() {
        // Math.max turns a -1 selection (none chosen) into the first target.
        return targets.isEmpty() ? null : targets.get(Math.max(0, targetCombo.getSelectionIndex()));
    }

    public void setHandler(@NotNull CommentDialogHandler handler) {
        this.handler = handler;
    }

    public void close() {
        shell.dispose();
    }

    /**
     * Buttons take one grid cell each, so OK and Cancel share the row below the text.
     */
    private void addButton(String label, Runnable action) {
        Button button = new Button(shell, SWT.PUSH);
        button.setText(label);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, e -> action.run());
    }

    /**
     * With a handler the window stays open after OK; otherwise it is disposed before the confirmed
     * action runs.
     */
    private void ok() {
        if (handler != null) {
            handler.submit();
        }
        else {
            close();
            if (confirmed != null) {
                confirmed.run();
            }
        }
    }

    private void cancel() {
        if (handler != null) {
            handler.cancel();
        }
        else {
            close();
        }
    }
}
