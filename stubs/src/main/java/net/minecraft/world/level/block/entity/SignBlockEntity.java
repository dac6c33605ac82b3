// Stand-in for the game's sign block entity (net.minecraft.world.level.block.entity.SignBlockEntity).
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SignBlockEntity extends BlockEntity {
    private static List<Component> blank() {
        return List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty());
    }

    private SignText frontText = new SignText(blank(), blank(), DyeColor.BLACK, false);
    private SignText backText = new SignText(blank(), blank(), DyeColor.BLACK, false);
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? frontText : backText;
    }

    public boolean setText(SignText text, SignTextSlot slot) {
        if (slot == SignTextSlot.FRONT) frontText = text;
        else backText = text;
        setChanged();
        // Always true, even when the same text is set again; the game returns false when the text
        // is unchanged.
        return true;
    }

    public boolean isWaxed() {
        return isWaxed;
    }

    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only is_waxed is stored and read here; the game also saves front_text and back_text, so
        // sign text does not survive a save in this stub.
        output.putBoolean("is_waxed", isWaxed);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        isWaxed = input.getBooleanOr("is_waxed", false);
    }
}
