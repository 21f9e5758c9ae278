package integration

/** The analytics platform an instance is integrated through, if any. */
enum class ParticleType { SEGMENT, M_PARTICLE }
