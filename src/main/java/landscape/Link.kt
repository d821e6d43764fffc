package landscape


/** A graph node linking node to the scene node named targetId. */
class Link(node: SceneNode, val targetId: String) : SceneNode(node.name + "->" + targetId)
