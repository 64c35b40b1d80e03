/*
 * Draws a console progress bar with a spinner, a current-step percentage and a total percentage
 * computed as step times totalSteps. update redraws from a raw percentage, advance moves to the
 * next step and prints a transition line first, and reset sets the step counter back to 1.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public final class ConsoleProgressReporter implements ProgressListener {
    private final String fillChar = "#";
    private final List<String> spinnerFrames = Arrays.asList("|", "/", "-", "\\");
    private final int spinnerFrameCount = spinnerFrames.size();
    private int step = 1;

    private int spinnerIndex = 0;

    @Override
    public final void reset() {
        step = 1;
    }

    @Override
    public final void advance(boolean lineMode, int totalSteps) {
        step++;
        // The step is increased before rendering, so the total shown already counts the new step.
        render(step * totalSteps, true, lineMode, totalSteps);
    }

    private void renderLine(boolean tty, int percent, StringBuilder bar, boolean isTransition, int totalSteps) {
        bar.append("] Current Step: {0}%  (Total Progress: {1}%)    ");
        if (isTransition) {
            // In a transition the fill characters are replaced with spaces, so the new step starts
            // from an empty bar at 0%.
            printLine(MessageFormat.format(bar.toString().replaceAll(fillChar, " "), formatPercent(percent), formatPercent(step * totalSteps), 100), tty);
        } else {
            printLine(MessageFormat.format(bar.toString(), formatPercent(percent), formatPercent(step * totalSteps), 100), tty);
        }
    }

    /**
     * Keeps the display at two digits and away from the ends, e.g. 0 shows as "01", 100 as "99"
     * and 7 as "07".
     */
    private static String formatPercent(int num) {
        if (num == 0) {
            num = 1;
        } else if (num == 100) {
            num = 99;
        }
        return String.format("%02d", num);
    }

    private static void printLine(String contents, boolean tty) {
        if (tty) {
            // The caller passes lineMode here: in line mode every update gets its own line,
            // otherwise a carriage return lets the next print overwrite it.
            System.out.println(contents);
        } else {
            System.out.print(contents);
            System.out.print("\r");
        }
    }

    private void render(double percent, boolean transition, boolean lineMode, int totalSteps) {
        int percentInt = (int) percent;
        double filled = (percentInt / 100.0) * 100.0;
        // Each cell stands for three percent, e.g. 45.7 is truncated to 45 and fills 15 of the 33
        // cells.
        int filledCells = (int) (filled / 3.0);
        StringBuilder bar = new StringBuilder();
        bar.append("[INFO] ");
        appendSpinner(bar);
        appendBar(filledCells, bar);
        if (transition) {
            bar.append("]                    (Total Progress: {0}%)     ");
            // This pattern has only {0}, so it shows the current percentage; the step total and
            // the 100 are ignored.
            printLine(MessageFormat.format(bar.toString(), formatPercent((int) filled), formatPercent(step * totalSteps), 100), lineMode);
            StringBuilder currBar = new StringBuilder();
            currBar.append("[INFO] ");
            appendSpinner(currBar);
            appendBar(filledCells, currBar);
            renderLine(lineMode, 0, currBar, true, totalSteps);
        } else {
            renderLine(lineMode, (int) filled, bar, false, totalSteps);
        }
    }

    private void appendSpinner(StringBuilder bar) {
        // Cycles over 16 calls, and each frame is shown for four calls in a row, e.g. calls 0-3
        // show "|" and 4-7 show "/".
        int spinFrame = this.spinnerIndex % (spinnerFrameCount << 2);

        bar.append(spinnerFrames.get((spinFrame / 4) % spinnerFrameCount));
        spinnerIndex++;

    }


    @Override
    public final void update(boolean lineMode, double processed, int totalSteps) {
        render(processed, false, lineMode, totalSteps);
    }

    private static void appendBar(int count, StringBuilder bar) {
        bar.append(" [");
        for (int i = 0; i < count; i++) {
            bar.append("#");
        }
        for (int i = count; i < (100 / 3); i++) {
            bar.append(" ");
        }
    }
}
