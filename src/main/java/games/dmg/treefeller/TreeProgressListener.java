/*
 * Counts tree breaks per player: for a survival player breaking a block with an axe, the detector
 * checks whether the block belongs to a tree, and if so the stored state is loaded or started
 * fresh, progress is recorded for the tree's species, then saved and passed to the observer.
 * Blocks marked as automatic breaks are skipped. A failed save goes to the failure handler and the
 * player is told.
 */
package games.dmg.treefeller;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/** Records genuine tree progress while immediately leaving it to Minecraft's normal break handling. */
public final class TreeProgressListener implements Listener {
    private final TreeDetector detector;
    private final PlayerStateStore states;
    /**
     * Gives the threshold for a species, passed to the tracker with each recorded break.
     */
    private final ToIntFunction<TreeSpecies> thresholds;
    private final AutomaticBreakRegistry automaticBreaks;
    private final ProgressObserver observer;
    private final Consumer<Exception> failureHandler;

    /** Creates a progress listener. */
    public TreeProgressListener(TreeDetector detector, PlayerStateStore states,
            ToIntFunction<TreeSpecies> thresholds, AutomaticBreakRegistry automaticBreaks,
            ProgressObserver observer, Consumer<Exception> failureHandler) {
        this.detector = detector;
        this.states = states;
        this.thresholds = thresholds;
        this.automaticBreaks = automaticBreaks;
        this.observer = observer;
        this.failureHandler = failureHandler;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Only survival breaks with an axe in the main hand count, and blocks marked in the
        // registry add no progress.
        if (event.isCancelled()
                || player.getGameMode() != GameMode.SURVIVAL
                || !TreeTools.isAxe(player.getInventory().getItemInMainHand().getType())
                || automaticBreaks.isMarked(event.getBlock())) {
            return;
        }

        Optional<TreeStructure> detected = detector.detect(event.getBlock());
        if (detected.isEmpty()) {
            return;
        }
        TreeSpecies species = detected.orElseThrow().species();
        // With no stored state, an initial one is built from this player's id and current name.
        PlayerTreeFellerState current = states.load(player.getUniqueId()).orElseGet(() ->
                PlayerTreeFellerState.initial(player.getUniqueId(), player.getName()));
        // The result of observeName, not current, goes to the tracker, so the name seen at this
        // break is the one recorded.
        PlayerTreeFellerState copy = current.observeName(player.getName());
        ProgressUpdate update = TreeProgressTracker.record(copy, species,
                thresholds.applyAsInt(species));
        try {
            // Saving comes before the observer call, so an IOException here means the observer
            // never hears of the update.
            states.save(update.state());
            observer.onProgress(player, update);
        } catch (IOException exception) {
            failureHandler.accept(exception);
            player.sendMessage("Tree Feller could not save your progress; no progress was applied.");
        }
    }
}
