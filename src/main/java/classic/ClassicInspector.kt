package classic

import inspector.Inspector
import moment.MomentModel

/** The tablet and TV inspector. */
class ClassicInspector(momentModel: MomentModel) : Inspector(momentModel)
