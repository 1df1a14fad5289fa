// Stand-in for net.minecraft.world.InteractionResult (outcome of a use/click): the sealed record forms and constants the mod uses.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass,
        InteractionResult.TryEmptyHandInteraction {
    /** Acted; the client swings the arm. */
    Success SUCCESS = new Success(SwingSource.CLIENT);
    /** Acted without a swing. */
    Success CONSUME = new Success(SwingSource.NONE);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    /** Nothing done with the held item: try again as if the hand were empty. */
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    enum SwingSource {
        NONE, CLIENT, SERVER
    }

    record Success(SwingSource swingSource) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
