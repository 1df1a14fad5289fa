// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper (makes transfer errors): only what the mod calls.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component message);

    /** The plain helper: an INTERNAL error, or a USER_FACING one whose tooltip is the message. */
    IRecipeTransferHandlerHelper PLAIN = new IRecipeTransferHandlerHelper() {
        @Override
        public IRecipeTransferError createInternalError() {
            return () -> IRecipeTransferError.Type.INTERNAL;
        }

        @Override
        public IRecipeTransferError createUserErrorWithTooltip(Component message) {
            return new IRecipeTransferError() {
                @Override public Type getType() { return Type.USER_FACING; }
                @Override public void getTooltip(mezz.jei.api.gui.builder.ITooltipBuilder tooltip) { tooltip.add(message); }
                @Override public String toString() { return "USER_FACING: " + message.getString(); }
            };
        }
    };
}
