/*
 * Scores how well a label's placement matches the end of its span, with 1 as the best score.
 * Labels whose state is an EdgeRoute always score 1. Otherwise the span end's quadrant picks a
 * preferred offset and the label's tag supplies the actual one, either from a CurvedLabelPlacer
 * slot or through a RenderState position code. The score is 1 minus twice the gap between the two
 * offsets.
 */
package app.layout;

public class AngleCriterion implements Metric
{

    @Override
    public double measure(Label label)
    {
        LabelState state = label.getState();
        if (state instanceof EdgeRoute)
        {
            return 1.0D;
        }
        else
        {
            SpanProvider span = (SpanProvider)state;
            // The quadrant value is narrowed to a byte. Codes 1 and 2 pick 0 and 1, and 4 or any
            // other code picks the centre, 0.5.
            byte direction = (byte)span.getEnd().getQuadrant().getValue();
            LabelFactory labelPlacer = span.getStart();
            double targetOffset = 0.0D;
            double offset = 0.5D;
            switch (direction)
            {
                case 1:
                    offset = 0.0D;
                    break;
                case 2:
                    offset = 1.0D;
                    break;
                case 4:
                default:
                    offset = 0.5D;
            }

            if (labelPlacer instanceof CurvedLabelPlacer)
            {
                CurvedLabelPlacer.PathSlot info = (CurvedLabelPlacer.PathSlot)label.getTag();
                targetOffset = info.getOffset();
                // Example: quadrant 1 gives offset 0, and a slot offset of 0.75 scores 1 - |(0 -
                // 0.75) * 2| = -0.5, so gaps above 0.5 go below zero.
                return 1.0D - Math.abs((offset - targetOffset) * 2.0D);
            }

            if (labelPlacer instanceof RenderState)
            {
                RenderState.Spec info = (RenderState.Spec)label.getTag();
                // Codes come in groups of three sharing a target: 1, 8 and 64 map to 0.05; 2, 16
                // and 128 map to 0.5; 4, 32 and 256 map to 0.95. Any other code keeps the target
                // at 0.
                switch (info.getPosition())
                {
                    case 1:
                    case 8:
                    case 64:
                        targetOffset = 0.05D;
                        return 1.0D - Math.abs((offset - targetOffset) * 2.0D);
                    case 2:
                    case 16:
                    case 128:
                        targetOffset = 0.5D;
                        return 1.0D - Math.abs((offset - targetOffset) * 2.0D);
                    case 4:
                    case 32:
                    case 256:
                        targetOffset = 0.95D;
                        return 1.0D - Math.abs((offset - targetOffset) * 2.0D);
                    default:
                        return 1.0D - Math.abs((offset - targetOffset) * 2.0D);
                }
            }
            else
            {
                return 1.0D - Math.abs((offset - targetOffset) * 2.0D);
            }
        }
    }
}
